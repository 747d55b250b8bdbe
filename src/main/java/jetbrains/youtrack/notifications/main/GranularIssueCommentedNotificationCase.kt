/*
 * Deprecated granular case for commented issues, registered under the granular scheme group. Test
 * data uses the issue's last comment that passes the READ access check. It finds that comment's
 * latest event among regular and imported events, and flags the comment as updated when that event
 * modified a link or a property. The data id is the base id followed by the comment id in angle
 * brackets.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Deprecated("Granular notifications are not maintained")
@Service("granularIssueCommentedNotificationCase")
open class GranularIssueCommentedNotificationCase : GranularNotificationCase() {
    @Autowired @Qualifier("granularSchemeGroup")
    private lateinit var granularSchemeGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "commented_issue"
        l10n_title_id = "NotificationTemplates.Commented_issue_title"
        l10n_description_id = "NotificationTemplates.Commented_issue_description"

        parentGroup = granularSchemeGroup
    }

    override fun getHeader(): YouTrackNotificationHeader = YouTrackNotificationHeader.COMMENTED_ISSUE

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        val xdIssue = issue?.toXd<XdIssue>() ?: throw IllegalArgumentException("Test issue is undefined")
        // Comments are loaded into a list and scanned from the end, so the last readable comment
        // in list order wins and unreadable ones are skipped.
        val xdComment = xdIssue.comments.toList().lastOrNull { it.isAccessible(Operation.READ) } ?:
                throw IllegalArgumentException("Test issue ${xdIssue.idReadable} has no visible comments")

        val event = findLastCommentEvent(xdComment)
        // Any other event type leaves comment_updated false.
        val commentUpdated = event.type == XdEventType.MODIFY_LINK || event.type == XdEventType.MODIFY_PROPERTY
        val issueSnapshotAdapter = IssueSnapshotAdapter(issue)
        // The sender is the comment's author rather than the issue reporter, and no change adapter
        // is passed.
        val result = createData(xdComment.author.entity, to, issueSnapshotAdapter, null, createTestReason(to, issueSnapshotAdapter))
        result["comment"] = xdComment.entity
        result["comment_updated"] = commentUpdated
        return result
    }

    private fun findLastCommentEvent(comment: XdIssueComment) : XdAbstractEvent {
        // Regular events are used in the order the query returns them. Imported events are sorted
        // by ascending timestamp, so their last element is the latest.
        val reEvents = EventMethods.getPersistentEventsDirect(comment.entity, null).asQuery(XdAbstractEvent)
        val imEvents = EventMethods.getImportedPersistentEventsDirect(comment.entity, null).asQuery(XdAbstractEvent).sortedBy(XdAbstractEvent::timestamp, true)
        val lastRe = reEvents.toList().lastOrNull()
        val lastIm = imEvents.toList().lastOrNull()
        // When an imported event exists, the later of the two by timestamp wins; for example, a
        // regular event at 100 and an imported one at 250 give the imported one. The !! holds
        // because the list always contains lastIm.
        return if (lastIm != null) {
            listOfNotNull(lastRe, lastIm).maxByOrNull { it.timestamp }!!
        } else {
            // With no imported events and no regular ones, the comment has no history and the test
            // data is rejected.
            lastRe ?: throw IllegalArgumentException("Test ${comment.issue.idReadable} has corrupted comment")
        }
    }

    override fun getAvailableVariables(): Set<String> {
        val result: MutableSet<String> = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
        result.add("from")
        result.add("to")
        result.add("issue")
        result.add("comment")
        result.add("comment_updated")
        result.add("reason")
        return result
    }

    override fun retrieveDataId(data: NotificationData): String? {
        // The data id includes the comment's id
        val comment = data.rootMap["comment"] as Entity
        val commentId = comment.toIdString()
        // For example, a base id X and a comment id 7 give X<7>, so two comments on the same issue
        // get different data ids.
        return super.retrieveDataId(data) + "<" + commentId + ">"
    }
}
