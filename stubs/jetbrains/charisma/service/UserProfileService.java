// Stand-in for the host's user profile service: the notification profile of a user.
package jetbrains.charisma.service;

import jetbrains.charisma.plugins.NotificationsUserProfile;
import jetbrains.exodus.entitystore.Entity;

public class UserProfileService {
  public NotificationsUserProfile getNotificationsProfile(Entity user) {
    return new NotificationsUserProfile(user);
  }
}
