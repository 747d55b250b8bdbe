// Stand-in for the host's issue model (legacy persistent class "Issue"): id, flags, access, comments, tags, duplicates.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class IssueImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("Issue", this);
  }

  static Entity currentUser() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  /** Project short name, "-", number in project. */
  public String getId(Entity issue) {
    Entity project = issue.getLink("project");
    return (project == null ? "" : project.getProperty("shortName")) + "-" + issue.getProperty("numberInProject");
  }

  public boolean isDraft(Entity issue) {
    return PrimitiveAssociationSemantics.get(issue, "draft", Boolean.class, false);
  }

  public boolean isResolved(Entity issue) {
    return issue.getProperty("resolved") != null;
  }

  /** The issue carries the current user's star tag. */
  public boolean isStarred(Entity issue) {
    String star = ((StarService) ServiceLocator.getBean("starService")).getStarName();
    Entity user = currentUser();
    return issue.getLinks("tags").stream().anyMatch(t -> star.equals(t.getProperty("name")) && user.equals(t.getLink("owner")));
  }

  public boolean isAccessible(Operation operation, Entity issue) {
    return isAccessible(operation, currentUser(), issue);
  }

  /** The user holds the operation's permission in the issue's project, the issue is visible to them, and a draft is their own. */
  public boolean isAccessible(Operation operation, Entity user, Entity issue) {
    return UserImpl.isPermitted(user, operation.getPermission(), issue.getLink("project"))
        && VisibilityGroupsProvider.isVisibleTo(issue, user)
        && (!isDraft(issue) || user.equals(issue.getLink("reporter")));
  }

  public Iterable<Entity> getAccessibleComments(boolean skipDeleted, Entity issue) {
    IssueCommentImpl comments = DnqUtils.getPersistentClassInstance(null, "IssueComment");
    return issue.getLinks("comments").stream()
        .filter(c -> !(skipDeleted && PrimitiveAssociationSemantics.get(c, "deleted", Boolean.class, false)) && comments.isAccessible(c))
        .collect(Collectors.toList());
  }

  /** The tags other than stars that the current user can see. */
  public Iterable<Entity> getExplicitTags(Entity issue) {
    WatchFolderImpl folders = DnqUtils.getPersistentClassInstance(null, "WatchFolder");
    Entity user = currentUser();
    List<Entity> tags = new ArrayList<>();
    IssueTagImpl.whereExplicit(issue.getLinks("tags")).forEach(t -> {
      if (folders.isVisibleFor(user, t)) {
        tags.add(t);
      }
    });
    return tags;
  }

  /** The issues joined to this one by "Duplicate" links, this one included. */
  public Iterable<Entity> getDuplicateCluster(Entity issue) {
    Entity duplicate = new IssueLinkTypeAux().getDuplicate();
    List<Entity> links = DnqUtils.getTransientStore().getAll("IssueLink").stream()
        .filter(l -> duplicate.equals(l.getLink("prototype"))).collect(Collectors.toList());
    List<Entity> cluster = new ArrayList<>(List.of(issue));
    for (int i = 0; i < cluster.size(); i++) {
      for (Entity link : links) {
        for (LinkDirection direction : LinkDirection.values()) {
          Entity other = IssueLinkPrototypeUtil.end(link, direction, cluster.get(i));
          if (other != null && !cluster.contains(other)) {
            cluster.add(other);
          }
        }
      }
    }
    return cluster;
  }

  /** The member of the issue's duplicate cluster that duplicates no other issue; null outside a cluster. */
  public Entity getRootDuplicate(Entity issue) {
    List<Entity> cluster = new ArrayList<>();
    getDuplicateCluster(issue).forEach(cluster::add);
    if (cluster.size() < 2) {
      return null;
    }
    Entity duplicate = new IssueLinkTypeAux().getDuplicate();
    for (Entity member : cluster) {
      boolean duplicatesOther = DnqUtils.getTransientStore().getAll("IssueLink").stream()
          .anyMatch(l -> duplicate.equals(l.getLink("prototype")) && member.equals(l.getLink("source")));
      if (!duplicatesOther) {
        return member;
      }
    }
    return null;
  }
}
