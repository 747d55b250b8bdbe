// Stand-in for the host's usage statistics API: counters per feature description.
package jetbrains.youtrack.api.statistics;

public interface StatisticsService {
  boolean isAllowedToCollectStat();

  void incForInstance(StatisticsFeatureDescription feature);

  void incForInstance(StatisticsFeatureDescription feature, int count);
}
