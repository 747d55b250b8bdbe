// Stand-in for the host's issue model: an issue (entity "Issue"); id, access and duplicate cluster come from IssueImpl.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

open class XdIssue(entity: Entity) : XdVisibilityEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer) {
        fun findById(id: String?): XdIssue? = all().asSequence().firstOrNull { it.idReadable == id }
    }

    private val impl: IssueImpl get() = DnqUtils.getPersistentClassInstance(entity, "Issue")

    /** Setting the project numbers the issue after the project's other issues, unless it has a number. */
    var project: XdProject
        get() = XdProject.wrap(entity.getLink("project")!!)
        set(value) {
            entity.setLink("project", value.entity)
            if (numberInProject == 0) {
                numberInProject = 1 + (all().asSequence().filter { it != this && it.entity.getLink("project") == value.entity }.maxOfOrNull { it.numberInProject } ?: 0)
            }
        }
    var numberInProject by xdIntProp()
    var summary by xdStringProp()
    var description by xdBlobStringProp()
    var reporter by xdLink1(XdUser)
    var created by xdLongProp()
    var updated by xdLongProp()
    var resolved by xdNullableLongProp()
    var votes by xdIntProp()
    var deleted by xdBooleanProp()
    var draft by xdBooleanProp()
    var usesMarkdown by xdBooleanProp()
    val comments by xdLink0_N(XdIssueComment, onDelete = OnDeletePolicy.CASCADE)
    val attachments by xdLink0_N(XdIssueAttachment, onDelete = OnDeletePolicy.CASCADE)
    val tags by xdLink0_N(XdIssueTag)

    /** Flags the legacy calls read without a default start out false. */
    override fun constructor() {
        created = System.currentTimeMillis()
        updated = created
        votes = 0
        deleted = false
        draft = false
        usesMarkdown = false
    }

    val idReadable: String get() = impl.getId(entity)

    val duplicateCluster: XdQuery<XdIssue> get() = XdQuery(XdIssue) { impl.getDuplicateCluster(entity) }
    val rootDuplicate: XdIssue? get() = impl.getRootDuplicate(entity)?.let { wrap(it) }
    val isInDuplicateCluster: Boolean get() = impl.getDuplicateCluster(entity).count() > 1
    val isDuplicateRoot: Boolean get() = rootDuplicate == this

    fun isAccessible(operation: Operation) = impl.isAccessible(operation, entity)
    fun isAccessible(operation: Operation, user: XdUser) = impl.isAccessible(operation, user.entity, entity)
}
