// Stand-in for the host's issue folders: the search query that lists a folder's issues.
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public class IssueFolderUtil {
  /** For a tag "tag: {name}", for a saved search its query, for a project "project: {short name}"; null for anything else. */
  public static OrderedIssuesProvider getOrderedIssuesProvider(Entity folder) {
    return switch (folder.getType()) {
      case "IssueTag" -> new OrderedIssuesProvider("tag: {" + folder.getProperty("name") + "}");
      case "SavedQuery" -> new OrderedIssuesProvider((String) folder.getProperty("query"));
      case "Project" -> new OrderedIssuesProvider("project: {" + folder.getProperty("shortName") + "}");
      default -> null;
    };
  }

  public static class OrderedIssuesProvider {
    private final String query;

    public OrderedIssuesProvider(String query) {
      this.query = query;
    }

    public String getQuery() {
      return query;
    }
  }
}
