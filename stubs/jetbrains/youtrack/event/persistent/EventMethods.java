// Stand-in for the host's stored events: the events whose target is a given entity, oldest first.
package jetbrains.youtrack.event.persistent;

import java.util.List;
import java.util.stream.Collectors;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EventMethods {
  /** The target's recorded events (of the given member, or all when null). */
  public static Iterable<Entity> getPersistentEventsDirect(Entity target, String memberName) {
    return direct(target, memberName, false);
  }

  /** The target's events brought in by an import (property "imported"). */
  public static Iterable<Entity> getImportedPersistentEventsDirect(Entity target, String memberName) {
    return direct(target, memberName, true);
  }

  private static List<Entity> direct(Entity target, String memberName, boolean imported) {
    return DnqUtils.getTransientStore().getAll("PersistentEvent").stream()
        .filter(e -> !e.isRemoved() && target.equals(e.getLink("target")))
        .filter(e -> memberName == null || memberName.equals(e.getProperty("memberName")))
        .filter(e -> Boolean.TRUE.equals(e.getProperty("imported")) == imported)
        .collect(Collectors.toList());
  }
}
