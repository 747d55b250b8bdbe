/*
 * Defines the import status notification case: non-customizable, placed in the miscellaneous
 * group, with header IMPORT_STATUS. Its data holds the importer under "to", the failure under
 * "exception", plus "project" and "message". These are the same keys
 * NotificationProviderImpl.notifyImportStatusChanged fills in. setup depends on miscellaneousGroup
 * having been injected first.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import javax.annotation.PostConstruct

@Service("statusImportNotificationCase")
class StatusImportNotificationCase : AbstractNotificationCase() {

    @Autowired @Qualifier("miscellaneousGroup") private lateinit var miscellaneousGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "import_status"
        l10n_title_id = "NotificationTemplates.Import_status_title"
        l10n_description_id = "NotificationTemplates.Import_status_description"
        parentGroup = miscellaneousGroup
        customizable = false
    }

    override fun getHeader() = YouTrackNotificationHeader.IMPORT_STATUS

    /**
     * A preview needs a project, taken from the issue's "project" link. A null issue, or an issue
     * without that link, throws IllegalArgumentException. Otherwise the four keys are filled with
     * the user and localized mock texts, the error text wrapped in an Exception.
     */
    override fun createTestData(issue: Entity?, user: Entity): NotificationData {
        val mockOk = localizer.localizedMsg("ImportStatusNotification.Test_import_message")
        val mockError = localizer.localizedMsg("ImportStatusNotification.Mock_error_for_notification_templates_testing")
        val project = issue?.getLink("project")
        if (project != null) {
            val data = createEmptyContextData(null)
            data["to"] = user
            data["exception"] = Exception(mockError)
            data["project"] = project
            data["message"] = mockOk
            return data
        }
        throw IllegalArgumentException("Test project is undefined")
    }

    /**
     * Adds the four keys that createTestData and the import notifier set to the names of an empty
     * context; the set removes duplicates.
     */
    override fun getAvailableVariables() = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet().apply {
        this.add("to")
        this.add("exception")
        this.add("project")
        this.add("message")
    }

    /**
     * Always returns null, as the backup case does.
     */
    override fun retrieveDataId(data: NotificationData): String? {
        return null
    }
}
