// Stand-in for the host's legacy entity API: the persistent class registry and the store of the running host.
package jetbrains.teamsys.dnq.runtime.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryEntityStore;
import jetbrains.youtrack.core.legacy.LegacyStoreContainer;

public class DnqUtils {
  private static final Map<String, Object> PERSISTENT_CLASSES = new ConcurrentHashMap<>();
  /** Entity type to its supertype, for the types that have one. */
  public static final Map<String, String> SUPERTYPES = new ConcurrentHashMap<>();

  public static void setPersistentClassInstance(String entityType, Object instance) {
    PERSISTENT_CLASSES.put(entityType, instance);
  }

  public static <T> T getPersistentClassInstance(Entity e, String entityType) {
    Object own = e == null ? null : PERSISTENT_CLASSES.get(e.getType());
    return (T) (own != null ? own : PERSISTENT_CLASSES.get(entityType));
  }

  public static boolean _instanceOf(Entity e, String entityType) {
    for (String t = e == null ? null : e.getType(); t != null; t = SUPERTYPES.get(t)) {
      if (t.equals(entityType)) {
        return true;
      }
    }
    return false;
  }

  public static Entity as(Entity e, String entityType) {
    return _instanceOf(e, entityType) ? e : null;
  }

  public static <T> T cast(Object e, String entityType) {
    return (T) e;
  }

  public static MemoryEntityStore getTransientStore() {
    return LegacyStoreContainer.INSTANCE.getStore();
  }

  /** Changes are visible at once in memory, so the session has nothing to flush. */
  public static Session getCurrentTransientSession() {
    return () -> { };
  }

  public interface Session {
    void flush();
  }
}
