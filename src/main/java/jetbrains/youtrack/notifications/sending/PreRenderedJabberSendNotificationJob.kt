/*
 * Jabber job carrying an already rendered message. Its id is the caller's prefix plus a per-class
 * counter, and it renders only the Jabber body.
 */
package jetbrains.youtrack.notifications.sending

import java.util.concurrent.atomic.AtomicInteger
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.persistent.XdUser

/**
 * JabberSendNotificationJob job with externally rendered data
 */
public class PreRenderedJabberSendNotificationJob(prefix: String,
                                                      recipient: XdUser,
                                                      private val message: String
) : JabberSendNotificationJob("$prefix:${uniqueId()}", recipient, null) {

    companion object {

        /**
         * Kept separate from the email counter, so an email job and a Jabber job can both end in
         * ":1".
         */
        private val JABBER_JOB_COUNTER = AtomicInteger(0)

        private fun uniqueId(): Int = JABBER_JOB_COUNTER.incrementAndGet()
    }

    override val reasonInfo: String
        get() = "[]"

    /**
     * Every other component type yields null.
     */
    override fun render(type: NotificationComponentType): String? {
        return when (type) {
            NotificationComponentType.JABBER_BODY -> message
            else -> null
        }
    }
}
