/*
 * Email job whose subject and bodies were rendered elsewhere and are passed in as strings. Each
 * instance gets a job id built from the caller's prefix and a counter shared by all instances. The
 * reason passed up is null and reasonInfo is fixed to "[]". render simply returns the stored text
 * for the requested component.
 */
package jetbrains.youtrack.notifications.sending

import java.util.concurrent.atomic.AtomicInteger
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.persistent.XdUser

/**
 * EmailSendNotificationJob job with externally rendered data
 */
public open class PreRenderedEmailSendNotificationJob(prefix: String,
                                                      recipient: XdUser,
                                                      sender: XdUser?,
                                                      private val subject: String,
                                                      private val htmlBody: String,
                                                      private val plainBody: String?,
                                                      private val storedHeader: NotificationHeader?,
                                                      emailHeaders: Map<String, String>? = null
) : EmailSendNotificationJob("$prefix:${uniqueId()}", recipient, sender, null, emailHeaders) {

    companion object {

        /**
         * incrementAndGet gives every job a distinct number starting at 1, even under concurrent
         * creation, e.g. prefix "digest" yields "digest:1", then "digest:2".
         */
        private val EMAIL_JOB_COUNTER = AtomicInteger(0)

        private fun uniqueId(): Int = EMAIL_JOB_COUNTER.incrementAndGet()
    }

    override val reasonInfo: String
        get() = "[]"

    override val header: NotificationHeader?
        get() = storedHeader

    /**
     * The when has no else, so it must name every component type; adding a type means adding a
     * branch here. JABBER_BODY falls back to the HTML body when no plain body was given.
     */
    override fun render(type: NotificationComponentType): String {
        return when (type) {
            NotificationComponentType.EMAIL_SUBJECT -> subject
            NotificationComponentType.EMAIL_BODY -> htmlBody
            NotificationComponentType.JABBER_BODY -> plainBody ?: htmlBody
        }
    }
}
