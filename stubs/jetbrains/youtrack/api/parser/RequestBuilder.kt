// Stand-in for the host's search API: the issues of the store that match a parsed query, optionally only those the
// user may read, sorted by the query's "sort by" (else by id), at most the context's limit.
package jetbrains.youtrack.api.parser

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.smartui.parser.search.ParseResult
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Operation

class RequestBuilder(private val result: ParseResult, private val context: Context) {
    private var user: Entity? = context.user
    private var secured = false
    private var sorted = false

    /** The user that "me" stands for and whose read access secure() checks. */
    fun me(user: Entity?): RequestBuilder = apply { this.user = user }

    fun secure(): RequestBuilder = apply { secured = true }

    fun sort(): RequestBuilder = apply { sorted = true }

    fun issues(): Iterable<Entity> {
        val issues = DnqUtils.getTransientStore().getAll("Issue").filter {
            !it.isRemoved && result.matchesIssue(it, context, user) &&
                (!secured || DnqUtils.getPersistentClassInstance<IssueImpl>(it, "Issue").isAccessible(Operation.READ, user, it))
        }
        return (if (sorted) issues.sortedWith(order()) else issues).take(context.limit)
    }

    private fun order(): Comparator<Entity> {
        val explicit = if (result.sortProperty != null) result else result.folderResult?.takeIf { it.sortProperty != null }
        if (explicit == null) {
            return compareBy({ AssociationSemantics.getToOne(it, "project")?.getProperty("shortName") }, { it.getProperty("numberInProject") })
        }
        val byProperty = compareBy<Entity> { it.getProperty(explicit.sortProperty!!) }
        return if (explicit.sortDescending) byProperty.reversed() else byProperty
    }
}
