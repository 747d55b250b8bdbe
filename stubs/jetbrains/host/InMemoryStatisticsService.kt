// Stand-in for the host's usage statistics: counts in memory, if the setting host.statistics.allowed (default true) allows it.
package jetbrains.host

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.StatisticsService
import java.util.concurrent.ConcurrentHashMap

class InMemoryStatisticsService : StatisticsService {
    private val counts = ConcurrentHashMap<StatisticsFeatureDescription, Int>()

    override fun isAllowedToCollectStat() = System.getProperty("host.statistics.allowed", "true").toBoolean()

    override fun incForInstance(feature: StatisticsFeatureDescription) = incForInstance(feature, 1)

    override fun incForInstance(feature: StatisticsFeatureDescription, count: Int) {
        counts.merge(feature, count, Int::plus)
    }

    /** The count of this feature so far (0 if never counted). */
    fun getCount(feature: StatisticsFeatureDescription): Int = counts[feature] ?: 0
}
