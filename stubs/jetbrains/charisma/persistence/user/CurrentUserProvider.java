// Stand-in for the host's current user: the user this thread acts as, else the built-in "root" user.
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.exodus.entitystore.Entity;

public class CurrentUserProvider {
  private static final ThreadLocal<Entity> CURRENT = new ThreadLocal<>();

  public Entity get() {
    Entity user = CURRENT.get();
    return user != null ? user : UserImpl.findOrCreateRoot();
  }

  public void set(Entity user) {
    CURRENT.set(user);
  }

  public void clear() {
    CURRENT.remove();
  }

  public GeneralUserProfile getGeneralProfile() {
    return new GeneralUserProfile(get());
  }
}
