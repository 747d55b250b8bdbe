/*
 * Describes why a notification was sent: a watch rule entity paired with the id of the issue that
 * triggered it. The folder, its name and the mask are read from the rule on each call rather than
 * stored. Two reasons are equal when both rule and issue id match, so a set holds one reason per
 * rule and issue.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.notifications.Reason;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.watchFolder.RuleType;

public abstract class WatchFolderReason implements Reason {
  private String reasonIssueId;
  private Entity rule;

  public WatchFolderReason(Entity watchRule, String reasonIssueId) {
    this.reasonIssueId = reasonIssueId;
    rule = watchRule;
  }

  /**
   * Returns the same entity as getUnderlyingEntity.
   */
  public Entity getWatchFolder() {
    return AssociationSemantics.getToOne(rule, "watchFolder");
  }

  public int getMask() {
    // The stored Integer is unboxed into an int, so the rule must have a mask value.
    return PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null);
  }

  public boolean has(RuleType type) {
    // Hands the raw mask to the RuleType, which decides whether its own bit is set.
    return type.is(PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null));
  }

  public String getIssueId() {
    return reasonIssueId;
  }

  public String getName() {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(rule, "watchFolder"), "name", String.class, IssueFolderImpl.getNullName());
  }

  public Entity getUnderlyingEntity() {
    return AssociationSemantics.getToOne(rule, "watchFolder");
  }

  @Override
  public boolean equals(Object object) {
    if (object == null || !(object instanceof WatchFolderReason)) {
      return false;
    }
    WatchFolderReason another = (WatchFolderReason) object;
    return nullSafeEqualsRule(another.rule, rule) && nullSafeEqualsIssueId(another.reasonIssueId, reasonIssueId);
  }

  @Override
  public int hashCode() {
    // Requires both rule and reasonIssueId to be non-null, while equals accepts nulls in either.
    return rule.hashCode() * 31 + reasonIssueId.hashCode();
  }

  private static boolean nullSafeEqualsRule(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean nullSafeEqualsIssueId(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
