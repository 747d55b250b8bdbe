// Stand-in for the host's user profiles: a user's notification settings, read from flags on the user entity.
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.entitystore.Entity;

public class NotificationsUserProfile {
  private final Entity user;

  public NotificationsUserProfile(Entity user) {
    this.user = user;
  }

  private boolean flag(String name, boolean unset) {
    return PrimitiveAssociationSemantics.get(user, name, Boolean.class, unset);
  }

  public boolean isEmailNotificationsEnabled() {
    return flag("emailNotificationsEnabled", true);
  }

  public boolean isJabberNotificationsEnabled() {
    return flag("jabberNotificationsEnabled", true);
  }

  public boolean isUsePlainTextEmails() {
    return flag("usePlainTextEmails", false);
  }

  public boolean isNotifyOnOwnChanges() {
    return flag("notifyOnOwnChanges", false);
  }

  public boolean isMentionNotificationsEnabled() {
    return flag("mentionNotificationsEnabled", true);
  }

  public boolean isDuplicateClusterNotificationsEnabled() {
    return flag("duplicateClusterNotificationsEnabled", false);
  }

  /** The issues whose notifications the user muted (the user's "mutedThreads" link). */
  public Iterable<Entity> getMutedThreads() {
    return user.getLinks("mutedThreads");
  }
}
