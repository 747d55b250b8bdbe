// Stand-in for the host's notification API: all reasons why a user is notified, by kind.
package jetbrains.youtrack.api.notifications;

import java.util.Set;

public interface NotificationReason {
  Set<Reason> getSavedSearchReasons();

  Set<Reason> getTagReasons();

  Set<Reason> getMentionReasons();
}
