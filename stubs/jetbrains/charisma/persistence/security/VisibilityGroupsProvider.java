// Stand-in for the host's visibility restrictions: an entity limited to some groups ("permittedGroup") and users
// ("permittedUser") is visible only to those users and the members ("users") of those groups.
package jetbrains.charisma.persistence.security;

import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;

public class VisibilityGroupsProvider {
  public static String getVisibilityPresentation(Iterable<Entity> groups, Iterable<Entity> users) {
    List<String> names = new ArrayList<>();
    groups.forEach(g -> names.add((String) g.getProperty("name")));
    users.forEach(u -> names.add(new UserImpl().getVisibleName(u)));
    return String.join(", ", names);
  }

  public static boolean isVisibleTo(Entity entity, Entity user) {
    List<Entity> groups = entity.getLinks("permittedGroup");
    List<Entity> users = entity.getLinks("permittedUser");
    return groups.isEmpty() && users.isEmpty() || users.contains(user) || groups.stream().anyMatch(g -> g.getLinks("users").contains(user));
  }
}
