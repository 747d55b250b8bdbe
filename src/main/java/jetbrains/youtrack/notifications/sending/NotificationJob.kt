/*
 * Base class for queued notification jobs. A subclass supplies sendNotification and the three
 * descriptive strings, and schedule hands the job to the shared notification job processor. When
 * execute runs, it skips the job in read-only mode. Otherwise it sends inside a transient-store
 * transaction; on failure it rethrows, or in safe mode logs the error instead. Whatever the
 * outcome, the release handler then runs in its own transaction.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.main.notificationJobProcessor
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.notifications.durability.SendJobReleaseHandler
import jetbrains.youtrack.notifications.readOnly.ReadOnlyModeAware
import mu.KLogging

abstract class NotificationJob(id: String) : CharismaJob(id) {
    var releaseHandler: SendJobReleaseHandler? = null

    protected abstract fun sendNotification()

    /**
     * Chains the replaced job's handler onto this one only when both jobs have a handler; if this
     * job has none, the old handler is not carried over.
     */
    open fun merge(oldJob: NotificationJob) {
        if (oldJob.releaseHandler != null) {
            releaseHandler?.setMergedHandler(oldJob.releaseHandler!!)
        }
    }

    override fun execute() {
        if (shouldSkip()) {
            logger.info { "$contentInfo skipped due to read only mode activation" }
            return
        }

        if (!ruleEngine.isIgnoreThread) ruleEngine.addIgnoreThread()
        try {
            try {
                DnqUtils.getTransientStore().transactional {
                    sendNotification()
                }
            } catch (e: Exception) {
                // the failed transaction is gone, so the failure is handled in a fresh one
                DnqUtils.getTransientStore().transactional {
                    if (!NotificationJobProcessorUtils.getSafeMode()) throw e
                    logFailure(e)
                }
            }
        } finally {
            // Runs after success, after a logged failure and after a rethrow alike, in a separate
            // transaction from the sending one.
            DnqUtils.getTransientStore().transactional {
                releaseHandler?.handle()
            }
        }
    }

    private fun shouldSkip(): Boolean {
        return ReadOnlyModeAware.shouldSkipJob()
    }

    open fun schedule() {
        notificationJobProcessor.queue(this)
    }

    abstract val contentInfo: String
    abstract val reasonInfo: String
    abstract val recipientInfo: String

    protected fun logSuccess() = logger.info { "$contentInfo -> [$recipientInfo]" }

    protected fun logFailure(e: Exception) = logger.error(e) { "$contentInfo -X [$recipientInfo]" }

    protected fun logWarning(cause: String) = logger.warn { "$contentInfo -X [$recipientInfo] : $cause" }


    companion object : KLogging()
}
