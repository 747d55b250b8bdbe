// Stand-in for the host's saved searches (legacy persistent class "SavedQuery"): owner and query text.
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SavedQueryImpl extends WatchFolderImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("SavedQuery", this);
  }

  public Entity getOwner(Entity savedQuery) {
    return savedQuery.getLink("owner");
  }

  public String getQuery(Entity savedQuery) {
    return (String) savedQuery.getProperty("query");
  }
}
