// Stand-in for the entity store's utilities: keeps one instance of each equal string.
package jetbrains.exodus.util;

import java.util.concurrent.ConcurrentHashMap;

public class StringInterner {
  private static final ConcurrentHashMap<String, String> STRINGS = new ConcurrentHashMap<>();

  public static String intern(String s) {
    return s == null ? null : STRINGS.computeIfAbsent(s, k -> k);
  }
}
