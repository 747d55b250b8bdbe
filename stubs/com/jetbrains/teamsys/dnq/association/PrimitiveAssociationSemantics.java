// Stand-in for the host's legacy entity API: properties and string blobs by name.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
  public static <T> T get(Entity e, String name, Class<T> type, T defaultValue) {
    Object value = e == null ? null : e.getProperty(name);
    return value == null ? defaultValue : type.cast(value);
  }

  public static <T> void set(Entity e, String name, T value, Class<T> type) {
    e.setProperty(name, (Comparable) value);
  }

  public static String getBlobAsString(Entity e, String name) {
    return e == null ? null : e.getBlobString(name);
  }

  public static void setBlob(Entity e, String name, String value) {
    e.setBlobString(name, value);
  }
}
