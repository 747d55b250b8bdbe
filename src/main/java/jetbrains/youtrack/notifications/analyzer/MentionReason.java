/*
 * Records that a user was mentioned in an issue description or an issue comment. It holds the
 * mentioning entity and the id of the issue that caused the notification. The display name is a
 * localized message chosen by entity type. Equality and hashCode depend only on the entity, so two
 * mentions of the same entity collapse in a set even with different issue ids. match compares an
 * event's target with that entity.
 */
package jetbrains.youtrack.notifications.analyzer;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventNotificationAdapter;
import jetbrains.youtrack.api.notifications.Reason;

public class MentionReason implements Reason {
  private final static String PREFIX = "@#";

  private Entity entity;
  private String name;
  private String issueId;

  public MentionReason(Entity entity, String reasonIssueId) {
    this.entity = entity;
    this.issueId = reasonIssueId;
    if (DnqUtils._instanceOf(entity, "Issue")) {
      this.name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MentionReason.@Mention_in_an_issue_description", new Object[0]);
    } else if (DnqUtils._instanceOf(entity, "IssueComment")) {
      this.name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MentionReason.@Mention_in_a_comment", new Object[0]);
    } else {
      // Any other entity type gets a fixed English text that includes the entity type.
      this.name = "Mention in an unknown entity " + entity.getType();
    }
  }

  public String getIssueId() {
    return issueId;
  }

  public String getName() {
    return name;
  }

  public Entity getUnderlyingEntity() {
    return entity;
  }

  public boolean match(EventNotificationAdapter adapter) {
    return nullSafeEquals(adapter.getEvent().getTarget(), this.entity);
  }

  public boolean equals(Object object) {
    if (object == null || !(object instanceof MentionReason)) {
      return false;
    }

    MentionReason another = (MentionReason) object;
    return nullSafeEqualsEntity(another.entity, this.entity);
  }

  public int hashCode() {
    return entity.hashCode();
  }

  public String toString() {
    // For example, an entity whose id string is "<x>" renders as "@#<x>".
    return PREFIX + this.getUnderlyingEntity().toIdString();
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean nullSafeEqualsEntity(Object a, Object b) {
      return a != null ? a.equals(b) : a == b;
  }
}
