// Stand-in for the host's issue events: a kind of change (by name), the watch rule type it triggers, and the adapter it presents its events with.
package jetbrains.youtrack.api.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import jetbrains.youtrack.core.watchFolder.RuleType;

public class EventCategory {
  private static final Map<String, EventCategory> BY_NAME = new ConcurrentHashMap<>();

  private final String name;
  private final RuleType ruleType;
  private final BiFunction<Event, EventCategory, EventNotificationAdapter> adapters;

  /** Registers the category under its name, the name stored with each of its events. */
  public EventCategory(String name, RuleType ruleType, BiFunction<Event, EventCategory, EventNotificationAdapter> adapters) {
    this.name = name;
    this.ruleType = ruleType;
    this.adapters = adapters;
    BY_NAME.put(name, this);
  }

  public static EventCategory byName(String name) {
    return name == null ? null : BY_NAME.get(name);
  }

  public String getName() {
    return name;
  }

  public RuleType getRuleType() {
    return ruleType;
  }

  public EventNotificationAdapter createAdapter(Event event) {
    return adapters.apply(event, this);
  }

  /** Events here are plain objects over the stored event, so they serve as their own proxy. */
  public Event createProxyEvent(Event event) {
    return event;
  }

  @Override
  public String toString() {
    return name;
  }
}
