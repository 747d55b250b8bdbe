// Stand-in for the host's cron scheduling: runs each LocalCronScheduling bean at the times of its cron expression on a
// Spring task scheduler (execute() when shouldExecute(), in a store transaction).
package jetbrains.host

import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.support.CronTrigger

class CronSchedulings(private val schedulings: List<LocalCronScheduling>) {
    private val scheduler = ThreadPoolTaskScheduler().apply { setThreadNamePrefix("cron-") }

    fun start() {
        scheduler.initialize()
        schedulings.forEach { scheduling -> scheduler.schedule({ run(scheduling) }, CronTrigger(scheduling.cron)) }
    }

    /** What the scheduler does at each time of the scheduling's cron expression. */
    fun run(scheduling: LocalCronScheduling) = DnqUtils.getTransientStore().transactional {
        if (scheduling.shouldExecute()) scheduling.execute()
    }

    fun stop() = scheduler.shutdown()
}
