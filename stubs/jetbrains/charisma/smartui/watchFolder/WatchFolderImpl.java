// Stand-in for the host's watch folders (legacy persistent class "WatchFolder"): a folder is visible to its owner
// and to the members of the groups it is shared with ("sharedWith").
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class WatchFolderImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("WatchFolder", this);
  }

  public boolean isVisibleFor(Entity user, Entity folder) {
    return user != null && (user.equals(folder.getLink("owner")) || folder.getLinks("sharedWith").stream().anyMatch(g -> g.getLinks("users").contains(user)));
  }

  /** Shared with no group, so only its owner sees it. */
  public boolean isSingleUser(Entity folder) {
    return folder.getLinks("sharedWith").isEmpty();
  }

  /** The rules whose owners can see the folder. */
  public Iterable<Entity> filterSharedVisible(Iterable<Entity> rules, Entity folder) {
    List<Entity> visible = new ArrayList<>();
    rules.forEach(r -> {
      if (isVisibleFor(r.getLink("owner"), folder)) {
        visible.add(r);
      }
    });
    return visible;
  }
}
