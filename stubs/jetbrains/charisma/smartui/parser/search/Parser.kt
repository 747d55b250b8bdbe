// Stand-in for the host's search query parser: a query is words (all must occur in the issue's id, summary
// and description; "me" stands for the searching user's login), optionally ending in "sort by <property> [asc|desc]".
package jetbrains.charisma.smartui.parser.search

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.smartui.parser.searchRequest.ParseError
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class Parser {
    /** [folder] (a project, tag or saved search, or null) narrows the issues further. */
    fun parse(folder: Entity?, query: String?, context: Context): IParseResult {
        val text = query.orEmpty()
        val sort = SORT_BY.find(text)
        val spec = sort?.groupValues?.get(1)?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
        val errors = if (sort != null && spec.isEmpty()) listOf(ParseError("A property name is expected after \"sort by\"")) else emptyList()
        val folderResult = folder?.takeIf { DnqUtils._instanceOf(it, "SavedQuery") }?.let { parse(null, savedQueryText(it), context) as ParseResult }
        return ParseResult(folder, folderResult, words(if (sort == null) text else text.substring(0, sort.range.first)),
            spec.firstOrNull(), spec.getOrNull(1).equals("desc", ignoreCase = true), errors)
    }

    companion object {
        private val SORT_BY = Regex("(?i)\\bsort\\s+by\\b\\s*:?(.*)$")

        fun words(text: String?): List<String> = text.orEmpty().lowercase().split(Regex("[^\\p{L}\\p{N}_-]+")).filter { it.isNotEmpty() }

        fun savedQueryText(savedQuery: Entity): String? = PrimitiveAssociationSemantics.get(savedQuery, "query", String::class.java, null)

        fun loginWords(user: Entity): List<String> = words(PrimitiveAssociationSemantics.get(user, "login", String::class.java, null))

        /** The words of the issue's id (project short name and number), summary and description. */
        fun issueWords(issue: Entity): Set<String> {
            val project = AssociationSemantics.getToOne(issue, "project")
            val id = if (project == null) null else "${PrimitiveAssociationSemantics.get(project, "shortName", String::class.java, null)}-${issue.getProperty("numberInProject")}"
            return (words(id) + words(issue.getProperty("summary") as String?) + words(issue.getBlobString("description"))).toSet()
        }
    }
}

class ParseResult(
    val folder: Entity?,
    /** The parsed saved search when [folder] is one. */
    val folderResult: ParseResult?,
    val terms: List<String>,
    val sortProperty: String?,
    val sortDescending: Boolean,
    private val errors: List<ParseError>
) : IParseResult {
    val usesMe: Boolean get() = "me" in terms

    override fun getParseErrors(context: Context, user: Entity?): Iterable<ParseError> = errors

    override fun matchesIssue(issue: Entity, context: Context, user: Entity?): Boolean {
        val text = Parser.issueWords(issue)
        return terms.all { if (it == "me") user != null && text.containsAll(Parser.loginWords(user)) else it in text } && inFolder(issue, context, user)
    }

    private fun inFolder(issue: Entity, context: Context, user: Entity?): Boolean = when {
        folder == null -> true
        folderResult != null -> folderResult.matchesIssue(issue, context, user)
        DnqUtils._instanceOf(folder, "Project") -> AssociationSemantics.getToOne(issue, "project") == folder
        else -> folder in issue.getLinks("tags")
    }
}
