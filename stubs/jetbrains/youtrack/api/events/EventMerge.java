// Stand-in for the host's issue events: the events one author made on one issue in one go, oldest first.
package jetbrains.youtrack.api.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import jetbrains.exodus.entitystore.Entity;

public class EventMerge {
  private final List<Event> events;

  public EventMerge(List<Event> events) {
    this.events = new ArrayList<>(events);
  }

  public String getId() {
    return getFirstEvent().getId() + "-" + getLastEvent().getId();
  }

  public Entity getIssue() {
    return getFirstEvent().getIssue();
  }

  public Entity getAuthor() {
    return getFirstEvent().getAuthor();
  }

  public Event getFirstEvent() {
    return events.get(0);
  }

  public Event getLastEvent() {
    return events.get(events.size() - 1);
  }

  public long getFirstTimestamp() {
    return getFirstEvent().getTimestamp();
  }

  public long getLastTimestamp() {
    return getLastEvent().getTimestamp();
  }

  public List<Event> getUnsafeEvents() {
    return events;
  }

  public List<Event> getProxyEvents() {
    return events.stream().map(e -> e.getCategory().createProxyEvent(e)).collect(Collectors.toList());
  }

  public List<Event> getVisibleEvents() {
    return getVisibleEvents(e -> true);
  }

  public List<Event> getVisibleEvents(Predicate<Event> filter) {
    return getProxyEvents().stream().filter(e -> e.isVisible() && filter.test(e)).collect(Collectors.toList());
  }
}
