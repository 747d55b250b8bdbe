// Stand-in for the host's event adapters: attachments added to or removed from an issue.
package jetbrains.youtrack.event.adapter;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;

public class AttachmentsEventAdapter extends AbstractEventNotificationAdapter<Entity> {
  public AttachmentsEventAdapter(Event event, EventCategory category) {
    super(event, category);
  }
}
