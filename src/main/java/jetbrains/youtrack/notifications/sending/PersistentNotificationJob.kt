/*
 * Base job that stores a notification as a persisted user-notification record. The temporary
 * server principal is set to the recipient, then the record is created with a timestamp,
 * recipient, sender, the JABBER_BODY rendering as content and metadata from the subclass. Finally
 * the principal is released and success is logged.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdUser
import org.joda.time.DateTime

/**
 * Job that will generate XdUserNotification entity
 */
public abstract class PersistentNotificationJob(
        jobId: String,
        recipient: XdUser,
        val sender: XdUser?,
        reason: CompositeReason?) : RegisteredUserNotificationJob(jobId, recipient) {

    /**
     * A null reason gives "[]".
     */
    override val reasonInfo = "[${reason ?: ""}]"


    abstract val decompressedMetadata: String?

    protected override fun sendNotification() {

        val userEntity = recipient.entity

        val principalManager = jetbrains.charisma.main.getPrincipalManager()

        try {
            // The principal is set before the entity is created, and the finally block unsets it
            // even if creation throws, so it never outlives this call.
            principalManager.setTemporaryServerPrincipal(userEntity)

            val notification = XdUserNotification.new {
                this.timestamp = DateTime().millis

                this.recipient = this@PersistentNotificationJob.recipient
                this.sender = this@PersistentNotificationJob.sender

                this.decompressedContent = render(NotificationComponentType.JABBER_BODY)

                // A failure while building metadata is logged and swallowed, so the notification
                // is still created, just without metadata.
                try {
                    this.decompressedMetadata = this@PersistentNotificationJob.decompressedMetadata
                } catch (t: Throwable) {
                    logger.warn(t) { "Cannot write medatata" }
                }
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }

        // Reached only if the record was created without throwing.
        logSuccess()
    }

}
