/*
 * Runs an hourly cleanup that deletes user notifications older than one week. shouldExecute checks
 * the persistent-notifications setting before each run. execute does no deletion itself: it reads
 * the domain name and queues a job on the injected processor. That job later deletes the old
 * notifications in batches inside one transaction on the transient store.
 */
package jetbrains.youtrack.notifications

import java.util.Random

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.domainName
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.charisma.scheduling.LocalScheduling
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.lt

import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class CleanupPersistedNotificationsScheduling : LocalCronScheduling() {

    companion object {
        /**
         * Shared by every instance, but each instance draws its minute only once, when cron is
         * first read.
         */
        private val random = Random()
    }

    @Autowired
    private lateinit var cleanupJobProcessor: JobProcessor

    // Hourly, at a minute picked at random once per instance
    override val cron: String by lazy(LazyThreadSafetyMode.NONE) {
        "0 ${random.nextInt(59)} * * * ?"
    }

    override fun shouldExecute(): Boolean = xdNotificationsConfig.enablePersistentNotifications

    override fun execute() {
        // Read here, before queueing, so the job carries the domain as it was when queued rather
        // than when it runs.
        val domain = domainName
        // queue returns before the deletion happens, so a slow cleanup does not hold up this
        // scheduling call.
        cleanupJobProcessor.queue(
                object : CharismaJob(domain) {
                    override fun execute() {
                        // Notifications older than one week are deleted
                        val startingFrom = DateTime().minusWeeks(1)

                        LocalScheduling.logger.debug { "starting clearing notifications in '$domain' since $startingFrom" }

                        // The whole batched deletion runs inside this single transactional block.
                        DnqUtils.getTransientStore().transactional {
                            // The comparison is strict, so a notification stamped exactly at the
                            // cutoff millisecond is kept until the next run.
                            XdUserNotification
                                    .filter { it.timestamp lt startingFrom.millis }
                                    .processInBatchesReducingSequence("processed %d notifications") {
                                        it.delete()
                                    }
                        }

                        LocalScheduling.logger.debug { "finished clearing notifications in '$domain'" }
                    }
                })
    }
}
