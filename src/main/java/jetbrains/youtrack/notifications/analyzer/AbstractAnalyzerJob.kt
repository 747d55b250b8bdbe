/*
 * Runs a background notification analysis unless read-only mode says to skip it. The subclass's
 * analyze yields recipient/reason pairs, which are fed to reason statistics. Banned users and a
 * sender who opted out of own-change notices are dropped, and appendSendJobs turns each remaining
 * pair into send jobs. Those jobs are registered and then scheduled one by one inside a
 * transient-store transaction; register and scheduleSingleSendJob are overridable hooks.
 */
package jetbrains.youtrack.notifications.analyzer

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.notifications.readOnly.ReadOnlyModeAware
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import mu.KLogging

abstract class AbstractAnalyzerJob(
    id: Any,
    protected val sender: XdUser
) : CharismaJob(id) {
    override fun execute() {
        if (ReadOnlyModeAware.shouldSkipJob()) {
            logger.info { "$logInfo skipped due to read only mode activation" }
            return
        }

        val tasks = analyze()
        // Statistics come from the unfiltered tasks, so recipients later dropped by shouldNotify
        // are still counted.
        tasks?.let { reasonStatistics.gather(it) }
        // The user entity reads in envelop and the scheduling of every job share one transaction.
        DnqUtils.getTransientStore().transactional {
            schedule(envelop(tasks))
        }
    }

    private fun envelop(tasks: NotificationTasks?): List<NotificationJob> =
        when {
            // Null or empty tasks give an empty parcel, which schedule still registers and logs as
            // creating no job.
            tasks != null && tasks.isNotEmpty() -> {
                // The size is only a capacity hint; appendSendJobs may add zero or several jobs
                // per recipient.
                val parcel = ArrayList<NotificationJob>(tasks.tasks.size)
                tasks.tasks
                    .filter { (recipient, _) -> shouldNotify(recipient) }
                    .forEach { (recipient, reason) -> appendSendJobs(recipient.toXd<XdUser>(), reason, parcel) }
                parcel
            }
            else -> emptyList()
        }

    abstract val logInfo: String

    internal fun schedule(parcel: List<NotificationJob>) {
        // The hook sees the whole parcel, even an empty one, before any job is scheduled.
        register(parcel)
        when {
            parcel.isNotEmpty() -> parcel.forEach {
                scheduleSingleSendJob(it)
                logger.info { "$logInfo created ${it.contentInfo} due to ${it.reasonInfo}" }
            }
            else -> logger.info { "$logInfo didn't create any notification job" }
        }
    }

    protected open fun scheduleSingleSendJob(job: NotificationJob) {
        job.schedule()
    }

    protected open fun register(parcel: List<NotificationJob>) = Unit

    private fun shouldNotify(recipient: Entity): Boolean {
        if (recipient.toXd<XdUser>().banned) return false
        // The sender is skipped only when their notification profile turns off own-change notices;
        // other unbanned recipients always pass.
        if (EntityOperations.equals(recipient, sender.entity) &&
            !userProfileService.getNotificationsProfile(recipient).isNotifyOnOwnChanges
        ) {
            return false
        }
        return true
    }

    protected abstract fun analyze(): NotificationTasks?

    protected abstract fun appendSendJobs(recipient: XdUser, reason: CompositeReason, parcel: MutableList<NotificationJob>)

    companion object : KLogging() {
        internal val ID_BLOCK_DELIMITER = ":"
        internal val ID_ENTITY_DELIMITER = "#"
    }
}
