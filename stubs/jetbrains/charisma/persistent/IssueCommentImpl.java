// Stand-in for the host's issue model (legacy persistent class "IssueComment"): who may read a comment.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class IssueCommentImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueComment", this);
  }

  public boolean isAccessible(Entity comment) {
    return isAccessible(IssueImpl.currentUser(), Operation.READ, comment);
  }

  /** The user holds the operation's permission in the project of the comment's issue, and the comment is visible to them. */
  public boolean isAccessible(Entity user, Operation operation, Entity comment) {
    Entity issue = comment.getLink("issue");
    return UserImpl.isPermitted(user, operation.getPermission(), issue == null ? null : issue.getLink("project"))
        && VisibilityGroupsProvider.isVisibleTo(comment, user);
  }
}
