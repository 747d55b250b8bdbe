package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.plugins.IIssueAdapter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.EventNotificationAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only view of one change to an issue: its author, its span from start to end timestamp, and
 * its events.
 */
public interface IIssueChangeAdapter {
  @NotNull
  String getId();

  @NotNull
  Entity getAuthor();

  @NotNull
  long getStartTimestamp();

  @NotNull
  long getEndTimestamp();

  @NotNull
  IIssueAdapter getIssue();

  @NotNull
  Iterable<EventNotificationAdapter> getEvents();

  /*
      Returns true if adapted issue change has at least one event,
      which belongs to 'category'.
      Otherwise returns false.
     */
  @NotNull
  boolean hasEvent(String categoryName);

  /*
      Returns true if adapted issue change has at least one event,
      which belongs to 'category' and has 'subCategory'.
      Otherwise returns false.
     */
  @NotNull
  boolean hasEvent(String categoryName, String subCategoryName);

  @NotNull
  String getWhen();
}
