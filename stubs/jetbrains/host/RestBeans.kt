// Stand-in for the host's REST and housekeeping beans: Hub service discovery, the cleanup job processor, the cron
// scheduling and user merges.
package jetbrains.host

import jetbrains.charisma.persistent.DefaultExceptionHandler
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@Configuration
open class RestBeans {
    @Bean
    open fun ringServiceDiscovery() = RingServiceDiscovery()

    @Bean(destroyMethod = "finish")
    open fun cleanupJobProcessor(): JobProcessor =
        BeanContainerAwareSingleThreadDelegatingJobProcessor("CleanupJobProcessor").apply { exceptionHandler = DefaultExceptionHandler() }

    @Bean(destroyMethod = "stop")
    open fun cronSchedulings(schedulings: List<LocalCronScheduling>) = CronSchedulings(schedulings)

    @Bean
    open fun userMerges(handlers: List<UserMergeHandler>) = UserMerges(handlers)
}
