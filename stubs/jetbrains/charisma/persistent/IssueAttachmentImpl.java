// Stand-in for the host's issue model (legacy persistent class "IssueAttachment"): whether the current user may see an attachment.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class IssueAttachmentImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueAttachment", this);
  }

  /** The current user may read issues in the project of the attachment's issue, and the attachment is visible to them. */
  public static boolean checkAccess(Entity attachment) {
    Entity user = IssueImpl.currentUser();
    Entity issue = attachment.getLink("issue");
    return UserImpl.isPermitted(user, Permission.READ_ISSUE, issue == null ? null : issue.getLink("project"))
        && VisibilityGroupsProvider.isVisibleTo(attachment, user);
  }
}
