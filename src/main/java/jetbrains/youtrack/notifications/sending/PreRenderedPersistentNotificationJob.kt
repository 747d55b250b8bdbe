/*
 * Persistent job built from pre-rendered text. It stores the subject and body as the notification
 * content and serializes the reason, header, subject and body into the metadata. The job id gets a
 * counter suffix, as in the other pre-rendered jobs.
 */
package jetbrains.youtrack.notifications.sending

import java.util.concurrent.atomic.AtomicInteger
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.persistent.XdUser

public open class PreRenderedPersistentNotificationJob(
        jobId: String,
        recipient: XdUser,
        sender: XdUser?,
        val reason: CompositeReason?,
        val header: String?,
        val subject: String?,
        val body: String
) : PersistentNotificationJob("$jobId:${uniqueId()}", recipient, sender, reason) {

    companion object {

        private val PERSISTENT_JOB_COUNTER = AtomicInteger(0)

        private fun uniqueId(): Int = PERSISTENT_JOB_COUNTER.incrementAndGet()
    }

    /**
     * The component type is ignored, e.g. subject "Hi" and body "text" give "Hi\ntext", while a
     * null subject gives just the body.
     */
    override fun render(type: NotificationComponentType): String? {
        if (subject != null) {
            return subject + "\n" + body
        }

        return body
    }

    /**
     * Recomputed on every read.
     */
    override val decompressedMetadata: String?
        get() {
            return PersistentNotificationDataSerializer.serialize(reason, header, subject, body)
        }
}
