/*
 * Defines the "granular" notification group, which sits under rootGroup with ordinal 1 and holds
 * the granular cases. isEnabled reads the notification management setting on every call, so it
 * follows the current value of useDeprecatedNotificationScheme rather than a value fixed at
 * startup.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.youtrack.notifications.persistence.XdNotificationManagement

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Deprecated("Granular notifications are not maintained")
@Service("granularSchemeGroup")
class GranularSchemeGroup : NotificationGroup() {

    @Autowired
    @Qualifier("rootGroup")
    private lateinit var rootGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "granular"
        l10n_title_id = "NotificationGroup.Issue_change_group_title"
        ordinal = 1
        parentGroup = rootGroup
    }

    override fun isEnabled() = XdNotificationManagement.get().useDeprecatedNotificationScheme
}
