// Stand-in for the host's issue service: issues ordered by their id (project short name, then number).
package jetbrains.charisma.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;

public class IssueService {
  public static Iterable<Entity> getIssuesSortedByKey(Iterable<Entity> issues, boolean ascending) {
    List<Entity> sorted = new ArrayList<>();
    issues.forEach(sorted::add);
    Comparator<Entity> byKey = Comparator.<Entity, String>comparing(i -> (String) i.getLink("project").getProperty("shortName"))
        .thenComparing(i -> (Integer) i.getProperty("numberInProject"));
    sorted.sort(ascending ? byKey : byKey.reversed());
    return sorted;
  }
}
