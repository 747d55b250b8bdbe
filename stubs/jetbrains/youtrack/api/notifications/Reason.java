// Stand-in for the host's notification API: one reason why a user is notified (its name, the issue and the entity behind it).
package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.entitystore.Entity;

public interface Reason {
  String getName();

  String getIssueId();

  Entity getUnderlyingEntity();
}
