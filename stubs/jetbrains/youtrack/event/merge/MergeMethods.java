// Stand-in for the host's event merges: groups an issue's events into the merges they were recorded in.
package jetbrains.youtrack.event.merge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.event.rollback.ConvertionUtils;

public class MergeMethods {
  /** Appends the merges of the given events (of one issue); events of one merge share the id of its first event in "merge". */
  public static void append(List<EventMerge> merges, List<Event> events) {
    List<Event> sorted = new ArrayList<>(events);
    sorted.sort(Comparator.comparingLong(Event::getId));
    List<Event> current = new ArrayList<>();
    for (Event e : sorted) {
      if (!current.isEmpty() && !Objects.equals(mergeOf(current.get(0)), mergeOf(e))) {
        merges.add(new EventMerge(current));
        current = new ArrayList<>();
      }
      current.add(e);
    }
    if (!current.isEmpty()) {
      merges.add(new EventMerge(current));
    }
  }

  /** The issue's merges, newest first. */
  public static List<EventMerge> getReverseEventMerges(Entity issue) {
    List<EventMerge> merges = new ArrayList<>();
    append(merges, ConvertionUtils.getIssueEvents(issue));
    java.util.Collections.reverse(merges);
    return merges;
  }

  private static Object mergeOf(Event e) {
    Object merge = e.getPrimaryEntity().getProperty("merge");
    return merge != null ? merge : e.getId();
  }
}
