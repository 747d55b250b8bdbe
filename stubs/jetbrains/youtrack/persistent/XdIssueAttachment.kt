// Stand-in for the host's issue model: a file attached to an issue (entity "IssueAttachment"), listed in its issue's "attachments".
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

class XdIssueAttachment(entity: Entity) : XdVisibilityEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueAttachment>("IssueAttachment", LegacyStoreContainer)

    var name by xdStringProp()
    var issue: XdIssue by xdParent(XdIssue, "attachments")
}
