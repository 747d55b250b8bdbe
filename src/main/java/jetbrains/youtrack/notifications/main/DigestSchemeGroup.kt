/*
 * Defines the digest notification group under the root group with ordinal 1; it counts as enabled
 * only while the deprecated notification scheme is switched off.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.youtrack.notifications.persistence.XdNotificationManagement

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("digestSchemeGroup")
class DigestSchemeGroup : NotificationGroup() {
    @Autowired @Qualifier("rootGroup")
    private lateinit var rootGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "digest"
        l10n_title_id = "NotificationGroup.Issue_change_group_title"
        ordinal = 1
        parentGroup = rootGroup
    }

    override fun isEnabled(): Boolean {
        // Read from the management settings on each call rather than captured at setup, so the
        // result follows the current setting.
        return !XdNotificationManagement.get().useDeprecatedNotificationScheme
    }
}
