// Stand-in for the host's event adapters: a comment posted or edited (the event's target is the comment).
package jetbrains.youtrack.event.adapter;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;

public class CommentTextEventAdapter extends AbstractEventNotificationAdapter<String> {
  public CommentTextEventAdapter(Event event, EventCategory category) {
    super(event, category);
  }

  public Entity getComment() {
    return getEvent().getTarget();
  }
}
