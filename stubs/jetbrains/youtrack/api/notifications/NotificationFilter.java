// Stand-in for the host's notification API: a filter that can veto a notification to a recipient.
package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;

public interface NotificationFilter {
  boolean reject(NotificationReason reason, Event event, Entity recipient);

  boolean reject(NotificationReason reason, Entity issue, Entity recipient);
}
