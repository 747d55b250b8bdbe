// Stand-in for the host's event adapters: presents one event (its values and their texts) to notifications.
package jetbrains.youtrack.event.adapter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventNotificationAdapter;
import jetbrains.youtrack.core.watchFolder.RuleType;

public abstract class AbstractEventNotificationAdapter<T> implements EventNotificationAdapter {
  private final Event event;
  private final EventCategory category;

  protected AbstractEventNotificationAdapter(Event event, EventCategory category) {
    this.event = event;
    this.category = category;
  }

  public Event getEvent() {
    return event;
  }

  public EventCategory getAdaptedEventCategory() {
    return category;
  }

  public RuleType getTriggeredRuleType() {
    return category.getRuleType();
  }

  /** The changed member's name. */
  public String getName() {
    return event.getMemberName();
  }

  /** A change of a to-many member: it adds and removes values instead of replacing one. */
  public boolean isMultiValue() {
    return !event.getAddedLinks().isEmpty() || !event.getRemovedLinks().isEmpty();
  }

  public List<NamedValue<T>> getAddedValues() {
    return named(event.getAddedLinks());
  }

  public List<NamedValue<T>> getRemovedValues() {
    return named(event.getRemovedLinks());
  }

  /** The added values, or for a single value the new one (null entry when it is null). */
  public List<NamedValue<?>> getAddedPresentation() {
    return isMultiValue() ? Collections.unmodifiableList(getAddedValues()) : Collections.singletonList(present(event.getNewPropertyValue()));
  }

  public List<NamedValue<?>> getRemovedPresentation() {
    return isMultiValue() ? Collections.unmodifiableList(getRemovedValues()) : Collections.singletonList(present(event.getOldPropertyValue()));
  }

  @SuppressWarnings("unchecked")
  private List<NamedValue<T>> named(List<Entity> values) {
    return values.stream().map(v -> (NamedValue<T>) present(v)).collect(Collectors.toList());
  }

  protected NamedValue<?> present(Object value) {
    if (value == null) {
      return null;
    }
    return new NamedValue<>(value instanceof Entity ? presentation((Entity) value) : String.valueOf(value), value);
  }

  /** An entity's text: its name, full name or login, else its id. */
  protected static String presentation(Entity e) {
    for (String property : new String[]{"name", "fullName", "login"}) {
      Object text = e.getProperty(property);
      if (text != null) {
        return text.toString();
      }
    }
    return e.toIdString();
  }
}
