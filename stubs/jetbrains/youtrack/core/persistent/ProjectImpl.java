// Stand-in for the host's project model (legacy persistent class "Project"): access and the project's custom fields.
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.Comparator;
import java.util.stream.Collectors;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class ProjectImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("Project", this);
  }

  public boolean isAccessible(Operation operation, Entity user, Entity project) {
    return UserImpl.isPermitted(user, operation.getPermission(), project);
  }

  /** The "ProjectCustomField" entities linked to the project, by their "ordinal". */
  public Iterable<Entity> getSortedFields(Entity project) {
    return DnqUtils.getTransientStore().getAll("ProjectCustomField").stream()
        .filter(f -> project.equals(f.getLink("project")))
        .sorted(Comparator.comparing(f -> PrimitiveAssociationSemantics.get(f, "ordinal", Integer.class, 0)))
        .collect(Collectors.toList());
  }
}
