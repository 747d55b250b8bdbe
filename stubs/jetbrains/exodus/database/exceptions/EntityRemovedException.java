// Stand-in for the entity store's error: an entity used after it was deleted.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.Entity;

public class EntityRemovedException extends RuntimeException {
  public EntityRemovedException(Entity entity) {
    super(entity + " was removed");
  }
}
