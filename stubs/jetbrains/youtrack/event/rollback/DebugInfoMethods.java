// Stand-in for the host's event history: a one-line description of an event for admin pages.
package jetbrains.youtrack.event.rollback;

import jetbrains.youtrack.api.events.Event;

public class DebugInfoMethods {
  public static String toDebugString(Event e) {
    StringBuilder text = new StringBuilder("#" + e.getId() + " " + e.getCategory() + "." + e.getMemberName() + " of " + e.getTarget());
    if (e.getAddedLinks().isEmpty() && e.getRemovedLinks().isEmpty()) {
      text.append(": ").append(e.getOldPropertyValue()).append(" -> ").append(e.getNewPropertyValue());
    } else {
      text.append(": +").append(e.getAddedLinks()).append(" -").append(e.getRemovedLinks());
    }
    return text.append(" by ").append(e.getAuthor()).append(" at ").append(e.getTimestamp()).append(" marker ").append(e.getMarker()).toString();
  }
}
