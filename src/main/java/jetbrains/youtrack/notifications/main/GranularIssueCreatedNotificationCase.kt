/*
 * Registers the "created_issue" notification case under the granular scheme group and builds
 * sample template data for it. Spring injects the group, and then setup fills in the inherited
 * name, title and description keys and the parent link. createTestData wraps the given issue in a
 * snapshot and sends it as if from the issue's reporter. getAvailableVariables lists the names
 * that templates may use.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Deprecated("Granular notifications are not maintained")
@Service("granularIssueCreatedNotificationCase")
class GranularIssueCreatedNotificationCase : GranularNotificationCase() {
    @Autowired
    @Qualifier("granularSchemeGroup")
    private lateinit var granularSchemeGroup: NotificationGroup

    /**
     * Runs after injection, so granularSchemeGroup is already set when it is assigned as the
     * parent.
     */
    @PostConstruct
    fun setup() {
        name = "created_issue"
        l10n_title_id = "NotificationTemplates.Created_issue_title"
        l10n_description_id = "NotificationTemplates.Created_issue_description"
        parentGroup = granularSchemeGroup
    }

    public override fun getHeader(): YouTrackNotificationHeader {
        return YouTrackNotificationHeader.CREATED_ISSUE
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        if (issue == null) {
            throw IllegalArgumentException("Test issue is undefined")
        }

        val created = IssueSnapshotAdapter(issue)
        // The change argument is null, so the data for a created issue carries no change object,
        // and the sender is the issue's reporter.
        return createData(issue.toXd<XdIssue>().reporter.entity, to, created, null, createTestReason(to, created))
    }

    override fun getAvailableVariables(): Set<String> {
        val variables: MutableSet<String> = createEmptyContextData(null)
            .rootMap.keys.map { it.toString() }.toMutableSet()
        variables.add("from")
        variables.add("to")
        variables.add("issue")
        variables.add("reason")
        return variables
    }
}
