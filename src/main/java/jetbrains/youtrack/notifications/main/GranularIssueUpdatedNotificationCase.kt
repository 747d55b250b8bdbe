/*
 * Defines the "updated_issue" notification case in the granular scheme group. setup runs after
 * Spring injects granularSchemeGroup and fills in the inherited name, localization keys and
 * parent. createTestData rejects a null issue, builds a test change through createTestChange and
 * hands its author, issue snapshot and the change to createData. getAvailableVariables reports the
 * template names that this data may hold.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Deprecated("Granular notifications are not maintained")
@Service("granularIssueUpdatedNotificationCase")
open class GranularIssueUpdatedNotificationCase : GranularNotificationCase() {
    @Autowired
    @Qualifier("granularSchemeGroup")
    private lateinit var granularSchemeGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "updated_issue"
        l10n_title_id = "NotificationTemplates.Updated_issue_title"
        l10n_description_id = "NotificationTemplates.Updated_issue_description"
        parentGroup = granularSchemeGroup
    }

    public override fun getHeader(): YouTrackNotificationHeader {
        return YouTrackNotificationHeader.UPDATED_ISSUE
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        // A null issue leaves nothing to sample, so the method fails at once.
        if (issue == null) {
            throw IllegalArgumentException("Test issue is undefined")
        }

        val change = createTestChange(issue)
        // Unlike the created-issue case, the change is passed along, so templates can refer to
        // "change".
        return createData(change.author, to, change.issue, change, createTestReason(to, change.issue))
    }

    override fun getAvailableVariables(): Set<String> {
        val variables: MutableSet<String> = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
        variables.add("from")
        variables.add("to")
        variables.add("issue")
        variables.add("change")
        variables.add("reason")
        return variables
    }

}
