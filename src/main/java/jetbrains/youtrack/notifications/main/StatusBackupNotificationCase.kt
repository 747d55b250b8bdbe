/*
 * Defines the backup status notification case: non-customizable, placed in the miscellaneous
 * group, with header BACKUP_STATUS. Its data carries the recipient under "to" and the failure
 * under "exception". setup runs after injection because it reads miscellaneousGroup, and the other
 * methods supply template preview data and the variable names templates may use.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import javax.annotation.PostConstruct

@Service("statusBackupNotificationCase")
class StatusBackupNotificationCase : AbstractNotificationCase() {

    @Autowired @Qualifier("miscellaneousGroup") private lateinit var miscellaneousGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "backup_status"
        l10n_title_id = "NotificationTemplates.Backup_status_title"
        l10n_description_id = "NotificationTemplates.Backup_status_description"
        parentGroup = miscellaneousGroup
        customizable = false
    }

    override fun getHeader() = YouTrackNotificationHeader.BACKUP_STATUS

    /**
     * Preview data wraps a localized mock message in a plain Exception, so templates can be tried
     * without a real backup failure; issue is ignored.
     */
    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        val mockMessage = localizer.localizedMsg("BackupStatusNotification.Mock_error_for_notification_templates_testing")
        val data = createEmptyContextData(null)
        data["to"] = to
        data["exception"] = Exception(mockMessage)
        return data
    }

    /**
     * Returns the keys of an empty context plus "to" and "exception"; the set drops any duplicate
     * if the base context already holds either.
     */
    override fun getAvailableVariables() = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet().apply { this.add("to"); this.add("exception") }

    /**
     * Always returns null for this case.
     */
    override fun retrieveDataId(data: NotificationData): String? {
        return null
    }
}
