// Stand-in for the host's entity event multiplexer: passes the store's created and deleted entities of a type
// (or of its subtypes) to the listeners, once the transaction that made the change has ended.
package jetbrains.teamsys.dnq.runtime.eventsCompat;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EventsMultiplexerLegacy {
  private static final EventsMultiplexerLegacy INSTANCE = new EventsMultiplexerLegacy();

  public static EventsMultiplexerLegacy getInstance() {
    return INSTANCE;
  }

  public void addListener(String entityType, EntityAdapter<Entity> listener) {
    DnqUtils.getTransientStore().getChangeListeners().add((entity, added) -> {
      if (DnqUtils._instanceOf(entity, entityType)) {
        if (added) {
          listener.addedAsync(entity);
        } else {
          listener.removedAsync(entity);
        }
      }
      return kotlin.Unit.INSTANCE;
    });
  }
}
