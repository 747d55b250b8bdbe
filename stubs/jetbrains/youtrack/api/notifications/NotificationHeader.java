// Stand-in for the host's notification API: the header a notification carries (a short alias and its text).
package jetbrains.youtrack.api.notifications;

public interface NotificationHeader {
  String getAlias();

  String getValue();
}
