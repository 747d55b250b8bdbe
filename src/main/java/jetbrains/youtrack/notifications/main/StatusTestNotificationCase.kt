/*
 * Sets up the test message notification case, which users cannot customize. Spring injects the
 * miscellaneous group, and setup then makes it this case's parent. Test data is an empty context
 * plus the recipient and a fixed url. The list of available variables adds the same two keys to
 * the empty context's keys, so it matches what test data provides.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

/**
 * Test notification.
 */
@Service("statusTestNotificationCase")
class StatusTestNotificationCase : AbstractNotificationCase() {

    @Autowired
    @Qualifier("miscellaneousGroup")
    private lateinit var miscellaneousGroup: NotificationGroup

    /**
     * Runs after injection, so miscellaneousGroup is set before setParentGroup reads it.
     */
    @PostConstruct
    fun setup() {
        setName("test_message")
        setL10n_title_id("NotificationTemplates.Test_message_title")
        setL10n_description_id("NotificationTemplates.Test_message_description")
        setParentGroup(miscellaneousGroup)
        setCustomizable(false)
    }

    override fun getHeader(): YouTrackNotificationHeader {
        return YouTrackNotificationHeader.SIMPLE
    }

    /**
     * Returns null for any data, so this case never gives a data id.
     */
    override fun retrieveDataId(data: NotificationData): String? {
        return null
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        val data = createEmptyContextData(null)
        data["to"] = to
        data["url"] = "localhost/youtrack"
        return data
    }

    override fun getAvailableVariables(): Set<String> {
        // Builds a throwaway empty context only to read its root map keys as strings.
        val vars: MutableSet<String> = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
        vars.add("to")
        vars.add("url")
        return vars
    }
}
