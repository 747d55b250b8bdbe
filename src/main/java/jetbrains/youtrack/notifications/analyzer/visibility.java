/*
 * Decides whether a watch rule is visible by asking the WatchFolderImpl of its watch folder
 * whether that folder is visible to the rule's owner.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class visibility {

  public static boolean isVisible(Entity _this) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "watchFolder"), "WatchFolder")).isVisibleFor(AssociationSemantics.getToOne(_this, "owner"), AssociationSemantics.getToOne(_this, "watchFolder"));
  }
}
