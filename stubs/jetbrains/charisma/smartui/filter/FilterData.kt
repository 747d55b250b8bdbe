// Stand-in for the host's issue filter: a query within a folder, for a user, with an issue limit.
package jetbrains.charisma.smartui.filter

import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.Parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity

class FilterData private constructor(query: String?, folder: Entity?, user: Entity?, limit: Int) {
    val context = Context(user, limit)
    val filter: IParseResult = Parser().parse(folder, query, context)

    companion object {
        @JvmStatic
        fun create(query: String?, folder: Entity?, user: Entity?, limit: Int) = FilterData(query, folder, user, limit)
    }
}
