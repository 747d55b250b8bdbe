// Stand-in for the host's scheduling: a task the start runs at the times of its cron expression (see jetbrains.host.CronSchedulings).
package jetbrains.charisma.scheduling

import mu.KLogging

abstract class LocalCronScheduling {
    /** Spring cron expression: second minute hour day-of-month month day-of-week. */
    abstract val cron: String

    abstract fun shouldExecute(): Boolean

    abstract fun execute()
}

/** The scheduling log. */
object LocalScheduling : KLogging()
