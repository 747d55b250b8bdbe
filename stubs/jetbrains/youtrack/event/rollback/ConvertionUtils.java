// Stand-in for the host's event history: recorded (not imported) events as Event objects, grouped per issue, oldest first.
package jetbrains.youtrack.event.rollback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

public class ConvertionUtils {
  /** The events from the given event id on. */
  public static Map<Entity, List<Event>> getIssueReversedRealEvents(long fromId) {
    return perIssue(e -> e.getId() >= fromId);
  }

  /** The events made in [from, till). */
  public static Map<Entity, List<Event>> getIssueReversedRealEvents(Long from, Long till) {
    return perIssue(e -> e.getTimestamp() >= from && e.getTimestamp() < till);
  }

  /** All events of one issue. */
  public static List<Event> getIssueEvents(Entity issue) {
    return realEvents(e -> issue.equals(e.getIssue()));
  }

  private static Map<Entity, List<Event>> perIssue(Predicate<Event> filter) {
    return realEvents(filter).stream().collect(Collectors.groupingBy(Event::getIssue, LinkedHashMap::new, Collectors.toList()));
  }

  private static List<Event> realEvents(Predicate<Event> filter) {
    return DnqUtils.getTransientStore().getAll("PersistentEvent").stream()
        .filter(e -> !e.isRemoved() && !Boolean.TRUE.equals(e.getProperty("imported")))
        .map(Event::new)
        .filter(filter)
        .collect(Collectors.toList());
  }
}
