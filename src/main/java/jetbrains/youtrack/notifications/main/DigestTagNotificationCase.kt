/*
 * Registers the tag notification case under the digest group with the issue-tagged header. To
 * build test data, it finds the issue's last tags event. It picks the first removed tag if any tag
 * was removed, and otherwise the first added tag. It then builds data from an issue snapshot, with
 * the reporter as sender. The chosen tag's entity id later serves as the id of the notification
 * data.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("digestTagNotificationCase")
class DigestTagNotificationCase : AbstractNotificationCase() {

    @Autowired @Qualifier("digestSchemeGroup")
    private lateinit var digestSchemeGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "issue_tag"
        l10n_title_id = "NotificationTemplates.Issue_tag_title"
        l10n_description_id = "NotificationTemplates.Issue_tag_description"

        parentGroup = digestSchemeGroup
    }

    override fun getHeader(): YouTrackNotificationHeader = YouTrackNotificationHeader.ISSUE_TAGGED

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {

        // A null issue stops here, with a message passed through the localizer.
        val xdIssue = issue?.toXd<XdIssue>() ?: throw IllegalArgumentException(localizer.localizedMsg("Test issue is undefined"))
        // findLastEvent itself throws for an issue with no events at all; null here means events
        // exist but none belongs to the tags category.
        val tagsEvent = xdIssue.findLastEvent("tagsCategory") ?:
                throw IllegalArgumentException(localizer.localizedMsg("NotificationTemplates.test.issue_has_no_tags_change", xdIssue.idReadable))
        // Removal takes precedence: an event that both removed and added tags is reported as an
        // untag of its first removed tag.
        val untag = !QueryOperations.isEmpty(tagsEvent.removedLinks)
        val tag =  QueryOperations.getFirst(if (untag) tagsEvent.removedLinks else tagsEvent.addedLinks)

        val issueSnapshotAdapter = IssueSnapshotAdapter(issue)
        val reason = createTestReason(to, issueSnapshotAdapter)
        // No change adapter is passed, and the issue reporter stands in as the sender for the test
        // notification.
        val result = createData(xdIssue.reporter.entity, to, issueSnapshotAdapter, null, reason)
        result["tag"] = tag
        result["untag"] = untag

        return result
    }

    override fun getAvailableVariables(): Set<String> {
        // Same scheme as the other cases: empty context keys plus the variables this case puts
        // into the data.
        val result: MutableSet<String> = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
        result.add("from")
        result.add("to")
        result.add("issue")
        result.add("tag")
        result.add("untag")
        result.add("reason")
        return result
    }

    override fun retrieveDataId(data: NotificationData): String? {
        // The tag's id identifies the notification data
        val entity = data.rootMap["tag"] as Entity
        return entity.toIdString()
    }
}
