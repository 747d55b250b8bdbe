// Stand-in for the host's legacy entity API: base of the persistent classes that hold an entity type's methods.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BasePersistentClassImpl implements Runnable {
  protected Entity _constructor(String entityType) {
    return DnqUtils.getTransientStore().newEntity(entityType);
  }
}
