/*
 * Removes trailing characters found in a set, e.g. stripping " \t" from "ab \t" gives "ab"; null
 * and empty strings come back unchanged.
 */
package jetbrains.youtrack.notifications.model;

class StringUtils {
  static String stripEnd(String str, final String chars) {
    int end;
    if (str == null || (end = str.length()) == 0) {
      return str;
    }

    while (0 != end && chars.indexOf(str.charAt(end - 1)) != -1) {
      end--;
    }
    return str.substring(0, end);
  }
}
