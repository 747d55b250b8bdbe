// Stand-in for the host's search query parser: a parsed query that tests issues.
package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.smartui.parser.searchRequest.ParseError
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity

interface IParseResult {
    fun getParseErrors(context: Context, user: Entity?): Iterable<ParseError>

    fun matchesIssue(issue: Entity, context: Context, user: Entity?): Boolean
}
