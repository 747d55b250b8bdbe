/*
 * A watch-folder reason for a tag whose string form is "T#" followed by the id of the rule's watch
 * folder.
 */
package jetbrains.youtrack.notifications.analyzer;

import jetbrains.exodus.entitystore.Entity;

public class TagReason extends WatchFolderReason {
  private static final String PREFIX = "T#";

  public TagReason(Entity watchRule, String reasonIssueId) {
    super(watchRule, reasonIssueId);
  }

  public String toString() {
    return PREFIX + this.getUnderlyingEntity().toIdString();
  }

}
