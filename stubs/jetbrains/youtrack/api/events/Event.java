// Stand-in for the host's issue events: one recorded change of an issue (or of an entity of it), read from its stored event entity.
package jetbrains.youtrack.api.events;

import java.util.List;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Event {
  private final Entity entity;

  public Event(Entity entity) {
    this.entity = entity;
  }

  /** The stored event entity (type "PersistentEvent"). */
  public Entity getPrimaryEntity() {
    return entity;
  }

  public long getId() {
    return entity.getId().getLocalId();
  }

  public Entity getIssue() {
    return entity.getLink("issue");
  }

  public Entity getAuthor() {
    return entity.getLink("author");
  }

  /** The entity whose member changed: the issue, or e.g. a comment of it. */
  public Entity getTarget() {
    return entity.getLink("target");
  }

  public long getTimestamp() {
    return (Long) entity.getProperty("timestamp");
  }

  public String getMemberName() {
    return (String) entity.getProperty("memberName");
  }

  public EventCategory getCategory() {
    return EventCategory.byName((String) entity.getProperty("category"));
  }

  public byte getMarker() {
    return (Byte) entity.getProperty("marker");
  }

  public Object getOldPropertyValue() {
    Entity link = entity.getLink("oldValue");
    return link != null ? link : entity.getProperty("oldValue");
  }

  public Object getNewPropertyValue() {
    Entity link = entity.getLink("newValue");
    return link != null ? link : entity.getProperty("newValue");
  }

  public List<Entity> getAddedLinks() {
    return entity.getLinks("added");
  }

  public List<Entity> getRemovedLinks() {
    return entity.getLinks("removed");
  }

  /** Visible to the current user: the target still exists and, for a comment, the user may read it. */
  public boolean isVisible() {
    Entity target = getTarget();
    if (target == null || target.isRemoved()) {
      return false;
    }
    return !DnqUtils._instanceOf(target, "IssueComment") || ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(target, "IssueComment")).isAccessible(target);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Event && ((Event) o).entity.equals(entity);
  }

  @Override
  public int hashCode() {
    return entity.hashCode();
  }
}
