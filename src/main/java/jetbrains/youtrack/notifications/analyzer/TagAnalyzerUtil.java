/*
 * Holds a process-wide tag notification delay in milliseconds, 10000 by default.
 * setTagNotificationDelay replaces it and logs the new value at info level.
 */
package jetbrains.youtrack.notifications.analyzer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TagAnalyzerUtil {
  private static long TAG_NOTIFICATION_DELAY_MS = 10000;

  protected static Log log = LogFactory.getLog(TagAnalyzerUtil.class);

  public static void setTagNotificationDelay(long delayMs) {
    if (log.isInfoEnabled()) {
      log.info("Applying tag notification send delay " + delayMs);
    }
    TAG_NOTIFICATION_DELAY_MS = delayMs;
  }

  public static long getTagNotificationDelay() {
    return TAG_NOTIFICATION_DELAY_MS;
  }

}
