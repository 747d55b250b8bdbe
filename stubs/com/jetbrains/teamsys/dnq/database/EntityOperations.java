// Stand-in for the host's legacy entity API: equality, removal.
package com.jetbrains.teamsys.dnq.database;

import java.util.Objects;
import jetbrains.exodus.entitystore.Entity;

public class EntityOperations {
  public static boolean equals(Object a, Object b) {
    return Objects.equals(a, b);
  }

  public static boolean isRemoved(Entity e) {
    return e == null || e.isRemoved();
  }

  public static void remove(Entity e) {
    if (e != null) {
      e.delete();
    }
  }
}
