// Stand-in for the host's legacy entity API: base of the persistent classes that hold an entity type's methods.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BasePersistentClassImpl implements Runnable {
  protected Entity _constructor(String entityType) {
    return DnqUtils.getTransientStore().newEntity(entityType);
  }

  /** Creates an entity of the type the way this class's constructor does (used by the Xd layer). */
  public Entity construct(String entityType) {
    return _constructor(entityType);
  }
}
