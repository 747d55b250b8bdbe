// Stand-in for the entity store's listeners: told when entities of a type are created or deleted; each does nothing unless overridden.
package jetbrains.exodus.entitystore;

public class EntityAdapter<T extends Entity> {
  public void addedAsync(T added) {
  }

  public void removedAsync(T removed) {
  }
}
