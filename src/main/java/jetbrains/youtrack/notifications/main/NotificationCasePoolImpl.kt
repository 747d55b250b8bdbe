/*
 * Exposes every NotificationCase bean that Spring injects as one list; getCases returns that
 * injected list itself.
 */
package jetbrains.youtrack.notifications.main

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("notificationCasePool")
class NotificationCasePoolImpl : NotificationCasePool {
    @Autowired
    private lateinit var notificationCases: List<NotificationCase>

    override fun getCases(): List<NotificationCase> = notificationCases
}
