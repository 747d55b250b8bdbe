/*
 * Single-threaded job processor bean that sets the default exception handler and starts when
 * constructed, and finishes when destroyed. queueIn queues a job after a configured delay and
 * merges into it any job that the queueing call hands back.
 */
package jetbrains.youtrack.notifications.sending

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.DefaultExceptionHandler

import org.springframework.stereotype.Service

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@Service("notificationJobProcessor")
@LocalScoped
class NotificationJobProcessor : BeanContainerAwareSingleThreadDelegatingJobProcessor("NotificationJobProcessor") {

    @PostConstruct
    fun init() {
        exceptionHandler = DefaultExceptionHandler()
        start()
    }

    @PreDestroy
    override fun finish() = super.finish()

    fun queueIn(newJob: NotificationJob) {
        // Locks the processor so that queueing and merging happen as one step for concurrent
        // callers.
        synchronized(this) {
            val timeToWait = NotificationJobProcessorUtils.getTimeToWaitBeforeSend()
            val oldJob = this.queueIn(newJob, timeToWait) as NotificationJob?
            if (oldJob != null) {
                newJob.merge(oldJob)
            }
        }
    }
}
