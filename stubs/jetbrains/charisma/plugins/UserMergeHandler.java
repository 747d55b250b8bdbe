// Stand-in for the host's plugin API: told when one user is merged into another or deleted.
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface UserMergeHandler {
  int priority();

  void userMerged(Entity from, Entity into);

  void userDeleted(Entity deleted, Entity successor);
}
