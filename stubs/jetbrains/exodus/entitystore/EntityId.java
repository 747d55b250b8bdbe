// Stand-in for the host's entity store: the id of an entity, unique per type.
package jetbrains.exodus.entitystore;

public interface EntityId {
  int getTypeId();

  long getLocalId();
}
