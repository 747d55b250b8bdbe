/*
 * Defines the "unresolved_issue" notification case in the granular scheme group and builds sample
 * data for it from a test change. createTestData asks the inherited createTestChange for a change
 * on the issue. It then passes that change's author as the sender, its issue snapshot and the
 * change itself to createData. getAvailableVariables adds "change" to the usual names because this
 * case carries a change object.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Deprecated("Granular notifications are not maintained")
@Service("granularIssueUnresolvedNotificationCase")
class GranularIssueUnresolvedNotificationCase : GranularNotificationCase() {
    @Autowired
    @Qualifier("granularSchemeGroup")
    private lateinit var granularSchemeGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "unresolved_issue"
        l10n_title_id = "NotificationTemplates.Unresolved_issue_title"
        l10n_description_id = "NotificationTemplates.Unresolved_issue_description"
        parentGroup = granularSchemeGroup
    }

    public override fun getHeader(): YouTrackNotificationHeader {
        return YouTrackNotificationHeader.ASSIGNED_ISSUE
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        if (issue == null) {
            throw IllegalArgumentException("Test issue is undefined")
        }

        val change = createTestChange(issue)
        return createData(change.author, to, change.issue, change, createTestReason(to, change.issue))
    }

    override fun getAvailableVariables(): Set<String> {
        // Names come from the root keys of an empty context plus the fixed ones below; because the
        // result is a set, any duplicate collapses into one entry.
        val variables: MutableSet<String> = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
        variables.add("from")
        variables.add("to")
        variables.add("issue")
        variables.add("change")
        variables.add("reason")
        return variables
    }

}
