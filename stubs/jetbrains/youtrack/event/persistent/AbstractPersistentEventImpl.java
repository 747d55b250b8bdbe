// Stand-in for the host's stored events: the legacy persistent class of event entities (type "PersistentEvent").
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AbstractPersistentEventImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.SUPERTYPES.put("PersistentEvent", "AbstractPersistentEvent");
    DnqUtils.setPersistentClassInstance("AbstractPersistentEvent", this);
  }

  /** Events get rising ids in the order they are recorded. */
  public Long getId(Entity event) {
    return event.getId().getLocalId();
  }

  public Entity getIssue(Entity event) {
    return event.getLink("issue");
  }

  public Entity getTarget(Entity event) {
    return event.getLink("target");
  }
}
