// Stand-in for the host's audit pages: time formatting.
package jetbrains.youtrack.event.audit;

import org.joda.time.format.DateTimeFormatter;

public class Utils {
  public static String timeToString(long time, DateTimeFormatter formatter) {
    return formatter.print(time);
  }
}
