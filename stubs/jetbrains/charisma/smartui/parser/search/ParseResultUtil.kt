// Stand-in for the host's search query helpers: whether a query (or its saved-search folder) gives its own sort order.
package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class ParseResultUtil {
    fun hasExplicitSort(result: IParseResult, folder: Entity?, includeFolder: Boolean): Boolean =
        (result as ParseResult).sortProperty != null || includeFolder && folder != null && DnqUtils._instanceOf(folder, "SavedQuery") &&
            (Parser().parse(null, Parser.savedQueryText(folder), Context()) as ParseResult).sortProperty != null
}
