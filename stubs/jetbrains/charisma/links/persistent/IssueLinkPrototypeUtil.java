// Stand-in for the host's issue links: an issue's links ("IssueLink" entities: source, target, prototype) grouped
// by the capitalized role the issue sees them under.
package jetbrains.charisma.links.persistent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkPrototypeUtil {
  /** The role of a link type seen from one end: "sourceToTarget" outward, "targetToSource" (or the outward role for undirected types) inward. */
  public static String getRole(Entity prototype, LinkDirection direction) {
    Object inward = prototype.getProperty("targetToSource");
    return (String) (direction == LinkDirection.INWARD && inward != null ? inward : prototype.getProperty("sourceToTarget"));
  }

  public static String capitalize(String role) {
    return role == null || role.isEmpty() ? role : Character.toUpperCase(role.charAt(0)) + role.substring(1);
  }

  public static Iterable<String> getDistinguishableDirectedLinks(Entity issue) {
    LinkedHashSet<String> roles = new LinkedHashSet<>();
    for (Entity link : DnqUtils.getTransientStore().getAll("IssueLink")) {
      for (LinkDirection direction : LinkDirection.values()) {
        if (end(link, direction, issue) != null) {
          roles.add(capitalize(getRole(link.getLink("prototype"), direction)));
        }
      }
    }
    return roles;
  }

  public static Iterable<Entity> getLinkedIssuesByRole(Entity issue, String role) {
    List<Entity> issues = new ArrayList<>();
    for (Entity link : DnqUtils.getTransientStore().getAll("IssueLink")) {
      for (LinkDirection direction : LinkDirection.values()) {
        Entity other = end(link, direction, issue);
        if (other != null && Objects.equals(role, capitalize(getRole(link.getLink("prototype"), direction))) && !issues.contains(other)) {
          issues.add(other);
        }
      }
    }
    return issues;
  }

  /** The other end of the link when the issue sees it in this direction, else null. */
  public static Entity end(Entity link, LinkDirection direction, Entity issue) {
    boolean outward = direction == LinkDirection.OUTWARD;
    return issue.equals(link.getLink(outward ? "source" : "target")) ? link.getLink(outward ? "target" : "source") : null;
  }
}
