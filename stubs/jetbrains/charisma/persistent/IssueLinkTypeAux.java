// Stand-in for the host's predefined link types: the "Duplicate" link type, created on first use.
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryEntityStore;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkTypeAux {
  public static final String DUPLICATE = "Duplicate";

  /** Its outward role "duplicates" leads from a duplicate to the issue it duplicates. */
  public Entity getDuplicate() {
    MemoryEntityStore store = DnqUtils.getTransientStore();
    return store.transactional(() -> {
      for (Entity prototype : store.getAll("IssueLinkPrototype")) {
        if (DUPLICATE.equals(prototype.getProperty("name"))) {
          return prototype;
        }
      }
      Entity prototype = store.newEntity("IssueLinkPrototype");
      prototype.setProperty("name", DUPLICATE);
      prototype.setProperty("sourceToTarget", "duplicates");
      prototype.setProperty("targetToSource", "is duplicated by");
      return prototype;
    });
  }
}
