/*
 * Defines the "tagged_issue" notification case, which builds sample data from an issue's most
 * recent tag change. createTestData finds the last event in the tags category and decides whether
 * it added or removed a tag. It then adds the tag and that flag to the data built by the inherited
 * createData. retrieveDataId later reads the tag back out of that same data, so both methods rely
 * on the "tag" key.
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

@Deprecated("Granular notifications are not maintained")
@Service("granularIssueTaggedNotificationCase")
open class GranularIssueTaggedNotificationCase : GranularNotificationCase() {

    @Autowired
    @Qualifier("granularSchemeGroup")
    private lateinit var granularSchemeGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "tagged_issue"
        l10n_title_id = "NotificationTemplates.Tagged_issue_title"
        l10n_description_id = "NotificationTemplates.Tagged_issue_description"
        parentGroup = granularSchemeGroup
    }

    public override fun getHeader(): YouTrackNotificationHeader {
        return YouTrackNotificationHeader.ISSUE_TAGGED
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        if (issue == null) {
            throw IllegalArgumentException(localizer.localizedMsg("NotificationTemplates.test.issue_is_undefined"))
        }

        val xdIssue = issue.toXd<XdIssue>()

        // If the issue has no tag change there is nothing to show, so the test fails with a
        // localized message that names the issue.
        val event = xdIssue.findLastEvent("tagsCategory")
        if (event == null) {
            throw IllegalArgumentException(
                    localizer.localizedMsg("NotificationTemplates.test.issue_has_no_tags_change", xdIssue.idReadable))
        }

        // Removed links take priority. If the event removed one tag and added another, untag is
        // true and the removed tag is reported. The first added tag is used only when nothing was
        // removed.
        val untag = !QueryOperations.isEmpty(event.removedLinks)
        val tag = QueryOperations.getFirst(if (untag) event.removedLinks else event.addedLinks)

        val changedIssue = IssueSnapshotAdapter(issue)
        val reason = createTestReason(to, changedIssue)
        val data = createData(xdIssue.reporter.entity, to, changedIssue, null, reason)
        data["tag"] = tag
        data["untag"] = untag
        return data
    }

    override fun getAvailableVariables(): Set<String> {
        val variables: MutableSet<String> = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
        variables.add("from")
        variables.add("to")
        variables.add("issue")
        variables.add("tag")
        variables.add("untag")
        variables.add("reason")
        return variables
    }

    override fun retrieveDataId(data: NotificationData): String? {
        // Needs a non-null Entity under "tag", as createTestData stores it; otherwise the cast
        // throws.
        val tag = data.rootMap["tag"] as Entity
        return tag.toIdString()
    }
}
