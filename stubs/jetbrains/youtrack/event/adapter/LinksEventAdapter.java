// Stand-in for the host's event adapters: issues linked or unlinked; the member name is the link role.
package jetbrains.youtrack.event.adapter;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;

public class LinksEventAdapter extends AbstractEventNotificationAdapter<Entity> {
  public LinksEventAdapter(Event event, EventCategory category) {
    super(event, category);
  }
}
