// Stand-in for the host's event adapters: a value of a change with its presentation text.
package jetbrains.youtrack.event.adapter;

import jetbrains.exodus.entitystore.Entity;

public class NamedValue<T> {
  private final String name;
  private final T value;

  public NamedValue(String name, T value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public T getValue() {
    return value;
  }

  /** The value, when it is an entity (attachments, linked issues, voters). */
  public Entity getEntity() {
    return value instanceof Entity ? (Entity) value : null;
  }

  @Override
  public String toString() {
    return name;
  }
}
