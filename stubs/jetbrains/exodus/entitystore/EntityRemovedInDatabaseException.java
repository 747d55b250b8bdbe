// Stand-in for the entity store's error: an entity read after it was deleted from the database.
package jetbrains.exodus.entitystore;

public class EntityRemovedInDatabaseException extends RuntimeException {
  public EntityRemovedInDatabaseException(String entityType, EntityId id) {
    super(entityType + " " + id.getTypeId() + "-" + id.getLocalId() + " was removed");
  }
}
