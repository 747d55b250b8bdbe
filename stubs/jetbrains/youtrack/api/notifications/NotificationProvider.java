// Stand-in for the host's notification API: the service that sends ready-made notifications to a user.
package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.entitystore.Entity;

public interface NotificationProvider {
  String getFromEmailFor(Entity project);

  String getFromPersonalFor(Entity project);

  void instantUnconditionalNotify(Entity to, String suffix, Entity from, Entity project, NotificationHeader header, String subject, String email, String jabber);

  void instantConditionalNotify(Entity to, String suffix, Entity from, Entity project, NotificationHeader header, String subject, String email, String jabber);
}
