/*
 * Handles a failure that a job processor reports for an analyzer job: inside a transient-store
 * transaction, it logs the error under the job's log info and then calls schedule on the job with
 * an empty list.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KLogging

class NotificationAnalyzerExceptionHandler : JobProcessorExceptionHandler {
    override fun handle(processor: JobProcessor, job: Job, e: Throwable) {
        // The cast assumes only analyzer jobs reach this handler; any other job type makes the
        // handler itself throw ClassCastException.
        val analyzerJob = job as AbstractAnalyzerJob
        // log the failure and reschedule the job without pending changes
        DnqUtils.getTransientStore().transactional {
            logger.error(analyzerJob.logInfo + " was terminated", e)
            analyzerJob.schedule(listOf())
        }
    }

    companion object : KLogging()
}
