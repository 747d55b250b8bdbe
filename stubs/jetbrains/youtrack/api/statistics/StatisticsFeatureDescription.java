// Stand-in for the host's usage statistics API: names one counter (a category and an id in it).
package jetbrains.youtrack.api.statistics;

import java.util.Objects;

public class StatisticsFeatureDescription {
  private final String category;
  private final String id;

  public StatisticsFeatureDescription(String category, String id) {
    this.category = category;
    this.id = id;
  }

  public String getCategory() {
    return category;
  }

  public String getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StatisticsFeatureDescription && category.equals(((StatisticsFeatureDescription) o).category) && id.equals(((StatisticsFeatureDescription) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(category, id);
  }

  @Override
  public String toString() {
    return category + "/" + id;
  }
}
