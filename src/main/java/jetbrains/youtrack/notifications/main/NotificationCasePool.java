/*
 * Exposes, as one iterable, the notification cases the system can send.
 */
package jetbrains.youtrack.notifications.main;

public interface NotificationCasePool {
  Iterable<NotificationCase> getCases();
}
