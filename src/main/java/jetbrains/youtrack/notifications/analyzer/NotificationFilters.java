/*
 * Mutable holder of notification filters; the getter returns the reference last given to the
 * setter, or null before any set.
 */
package jetbrains.youtrack.notifications.analyzer;

import jetbrains.youtrack.api.notifications.NotificationFilter;

public class NotificationFilters {
  private Iterable<NotificationFilter> myFilters;

  public Iterable<NotificationFilter> getFilters() {
    return myFilters;
  }

  public void setFilters(Iterable<NotificationFilter> value) {
    myFilters = value;
  }
}
