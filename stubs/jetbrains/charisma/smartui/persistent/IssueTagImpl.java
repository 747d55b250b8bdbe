// Stand-in for the host's tags (legacy persistent class "IssueTag"): tags other than stars are explicit.
package jetbrains.charisma.smartui.persistent;

import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTagImpl extends WatchFolderImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueTag", this);
  }

  public static Iterable<Entity> whereExplicit(Iterable<Entity> tags) {
    String star = ((StarService) ServiceLocator.getBean("starService")).getStarName();
    List<Entity> explicit = new ArrayList<>();
    tags.forEach(t -> {
      if (!star.equals(t.getProperty("name"))) {
        explicit.add(t);
      }
    });
    return explicit;
  }
}
