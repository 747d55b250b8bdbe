// Stand-in for the host's event adapters: a custom field change; the member name is the field's name, which is also its prototype's id.
package jetbrains.youtrack.event.adapter;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;

public class EntityCustomFieldEventAdapter extends AbstractEventNotificationAdapter<Object> {
  public EntityCustomFieldEventAdapter(Event event, EventCategory category) {
    super(event, category);
  }

  private Entity getPrototype() {
    return AbstractCustomFieldPrototypeImpl.findById(getEvent().getMemberName());
  }

  /** The text of the old single value. */
  public Object getOldValue() {
    NamedValue<?> old = present(getEvent().getOldPropertyValue());
    return old == null ? null : old.getName();
  }

  public Object getNewValue() {
    NamedValue<?> value = present(getEvent().getNewPropertyValue());
    return value == null ? null : value.getName();
  }

  /** Entity values present themselves; plain values carry the field's prototype and the raw value. */
  @Override
  protected NamedValue<?> present(Object value) {
    if (value == null || value instanceof Entity) {
      return super.present(value);
    }
    return new NamedComparableValue<>(String.valueOf(value), getPrototype(), (Comparable<?>) value);
  }
}
