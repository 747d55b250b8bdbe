// Stand-in for the host's issue model: an issue comment (entity "IssueComment"); access comes from IssueCommentImpl.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.IssueCommentImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdNaturalEntityType

class XdIssueComment(entity: Entity) : XdBaseIssueComment(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>("IssueComment", LegacyStoreContainer)

    fun isAccessible(operation: Operation) =
        DnqUtils.getPersistentClassInstance<IssueCommentImpl>(entity, "IssueComment").isAccessible(currentUser.get(), operation, entity)
}
