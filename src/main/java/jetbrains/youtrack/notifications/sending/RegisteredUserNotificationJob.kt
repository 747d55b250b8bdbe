/*
 * Base job for notifications addressed to a registered user. It builds log descriptions of the
 * content id and the recipient, and requires subclasses to render each component type. Optional
 * notification data lets two queued jobs be merged.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.persistent.XdUser

/**
 * Job for sending notification to user
 */
public abstract class RegisteredUserNotificationJob(private val contentId: String, protected val recipient: XdUser) : NotificationJob(contentId) {

    override val contentInfo: String get() = "[$contentId]"

    /**
     * Uses the login alone when the full name is empty, otherwise "Full Name:login".
     */
    override val recipientInfo: String get() = if (recipient.fullName.isEmpty()) recipient.login else "${recipient.fullName}:${recipient.login}"

    /**
     * render content
     */
    abstract fun render(type: NotificationComponentType): String?

    open fun getData(): NotificationData? = null

    protected open fun getContextProject(): Entity? = null

    /**
     * After the base merge, the old job must also be a registered-user job, or
     * IllegalArgumentException is thrown. The old job's data is merged into this job's data only
     * when both return non-null. With the default getData this is a no-op.
     */
    override fun merge(oldJob: NotificationJob) {
        super.merge(oldJob)
        val job = oldJob as? RegisteredUserNotificationJob
        job ?: throw IllegalArgumentException("Can different jobs")

        job.getData()?.let { getData()?.merge(it) }
    }
}
