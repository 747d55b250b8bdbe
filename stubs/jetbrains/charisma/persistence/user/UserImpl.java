// Stand-in for the host's user model (legacy persistent class "User"): names, the root user and the permission set a user holds.
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryEntityStore;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class UserImpl extends BasePersistentClassImpl {
  public static final String ROOT_LOGIN = "root";

  /** Registers the class and makes the built-in root user at the start. */
  public void run() {
    DnqUtils.setPersistentClassInstance("User", this);
    findOrCreateRoot();
  }

  /** The built-in user with login "root", or null when there is none. */
  public static Entity findRoot() {
    return DnqUtils.getTransientStore().getAll("User").stream()
        .filter(u -> !u.isRemoved() && ROOT_LOGIN.equals(u.getProperty("login")))
        .findFirst().orElse(null);
  }

  /** The root user, created with every permission on first use. */
  static Entity findOrCreateRoot() {
    MemoryEntityStore store = DnqUtils.getTransientStore();
    return store.transactional(() -> {
      Entity root = findRoot();
      if (root == null) {
        root = store.newEntity("User");
        root.setProperty("login", ROOT_LOGIN);
        root.setProperty("fullName", "");
        root.setProperty("banned", false);
        root.setProperty("permissions", Arrays.stream(Permission.values()).map(Enum::name).collect(Collectors.joining(",")));
      }
      return root;
    });
  }

  public boolean hasPermission(Permission permission, Entity user) {
    return isPermitted(user, permission, null);
  }

  public String getVisibleName(Entity user) {
    String fullName = PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    return fullName == null || fullName.isEmpty() ? PrimitiveAssociationSemantics.get(user, "login", String.class, "") : fullName;
  }

  public String getVisibleNameWithLoginAndEmail(Entity user) {
    String email = PrimitiveAssociationSemantics.get(user, "email", String.class, null);
    return getVisibleName(user) + " (" + PrimitiveAssociationSemantics.get(user, "login", String.class, "") + (email == null ? "" : ", " + email) + ")";
  }

  /**
   * The user's "permissions" property lists what they hold, comma-separated: "NAME" holds a permission in every
   * project, "NAME@SHORTNAME" in that project only. Without a project, any holding of the permission counts.
   */
  public static boolean isPermitted(Entity user, Permission permission, Entity project) {
    if (user == null) {
      return false;
    }
    List<String> held = Arrays.asList(PrimitiveAssociationSemantics.get(user, "permissions", String.class, "").split("\\s*,\\s*"));
    if (held.contains(permission.name())) {
      return true;
    }
    if (project == null) {
      return held.stream().anyMatch(p -> p.startsWith(permission.name() + "@"));
    }
    return held.contains(permission.name() + "@" + project.getProperty("shortName"));
  }
}
