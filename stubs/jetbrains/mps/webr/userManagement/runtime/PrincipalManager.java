// Stand-in for the host's sign-in runtime: runs code as another user for a while (sets and restores the current user of the thread).
package jetbrains.mps.webr.userManagement.runtime;

import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class PrincipalManager {
  /** Per thread, the users that were current before each temporary principal still set. */
  private final ThreadLocal<List<Entity>> previous = ThreadLocal.withInitial(ArrayList::new);

  public void setTemporaryServerPrincipal(Entity user) {
    CurrentUserProvider currentUser = currentUser();
    previous.get().add(currentUser.get());
    currentUser.set(user);
  }

  public void unsetTemporaryServerPrincipal() {
    List<Entity> stack = previous.get();
    Entity before = stack.isEmpty() ? null : stack.remove(stack.size() - 1);
    if (before == null) {
      currentUser().clear();
    } else {
      currentUser().set(before);
    }
  }

  private static CurrentUserProvider currentUser() {
    return (CurrentUserProvider) ServiceLocator.getBean("currentUser");
  }
}
