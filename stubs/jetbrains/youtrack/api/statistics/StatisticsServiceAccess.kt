// Stand-in for the host's usage statistics API: the accessor of the statistics service bean.
package jetbrains.youtrack.api.statistics

import jetbrains.springframework.configuration.runtime.ServiceLocator

val statisticsService: StatisticsService get() = ServiceLocator.getBean("statService") as StatisticsService
