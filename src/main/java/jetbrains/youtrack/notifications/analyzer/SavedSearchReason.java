/*
 * A watch-folder reason for a saved search whose string form is "S#" followed by the id of the
 * rule's watch folder.
 */
package jetbrains.youtrack.notifications.analyzer;

import jetbrains.exodus.entitystore.Entity;

public class SavedSearchReason extends WatchFolderReason {
  private static final String PREFIX = "S#";

  public SavedSearchReason(Entity watchRule, String reasonIssueId) {
    super(watchRule, reasonIssueId);
  }

  public String toString() {
    return PREFIX + this.getUnderlyingEntity().toIdString();
  }
}
