// Stand-in for the host's event history: an issue's events rebuilt in memory, newest first.
package jetbrains.youtrack.event.rollback;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;

public interface IEventRollbackService {
  Iterable<Event> reconstructInMemoryReversedEvents(Entity issue);
}
