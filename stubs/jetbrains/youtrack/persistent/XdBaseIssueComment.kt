// Stand-in for the host's issue model: what all issue comments share; it is listed in its issue's "comments".
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

open class XdBaseIssueComment(entity: Entity) : XdVisibilityEntity(entity) {
    companion object : XdNaturalEntityType<XdBaseIssueComment>("BaseIssueComment", LegacyStoreContainer)

    var issue: XdIssue by xdParent(XdIssue, "comments")
    var author by xdLink1(XdUser)
    var text by xdBlobStringProp()
    var created by xdLongProp()
    var deleted by xdBooleanProp()

    override fun constructor() {
        created = System.currentTimeMillis()
        deleted = false
    }
}
