/*
 * Holds notification job settings in static fields: the delay before sending, which defaults to 60
 * * 1000 = 60000, and the safe-mode flag. Each setter logs the new value at info level before
 * storing it. initTimeToWait lets a system property override the delay.
 */
package jetbrains.youtrack.notifications.sending;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationJobProcessorUtils
{
    private static long DEFAULT_TIME_TO_WAIT_BEFORE_SEND = 60 * 1000;
    private static boolean SAFE_NOTIFICATION_MODE = true; // if true, exceptions are logged and not rethrown
    private static final String NOTIFICATION_JOB_PROCESSOR_TIMOEOUT = "jetbrains.youtrack.notificationjobprocessor.timeout";

    protected static Log log = LogFactory.getLog(NotificationJobProcessorUtils.class);

    public static void setTimeToWaitBeforeSend(long time)
    {
        if (log.isInfoEnabled())
        {
            log.info("Applying notification send delay " + time  + " (using for cluster notification merge)");
        }
        DEFAULT_TIME_TO_WAIT_BEFORE_SEND = time;
    }

    public static void setSafeMode(boolean value)
    {
        if (log.isInfoEnabled())
        {
            log.info("Applying notification safe mode " + value  + " (exeptions during execution of notification job are logged only)");
        }
        SAFE_NOTIFICATION_MODE = value;
    }

    public static long getTimeToWaitBeforeSend()
    {
        return DEFAULT_TIME_TO_WAIT_BEFORE_SEND;
    }

    public static boolean getSafeMode()
    {
        return SAFE_NOTIFICATION_MODE;
    }

    public static void initTimeToWait()
    {
        try
        {
            // Long.getLong falls back to the current delay when the property is absent or not a
            // number, so in that case the stored value is just applied again and logged.
            setTimeToWaitBeforeSend(Long.getLong(NOTIFICATION_JOB_PROCESSOR_TIMOEOUT, DEFAULT_TIME_TO_WAIT_BEFORE_SEND));
        } catch (Throwable e)
        {
            if (log.isErrorEnabled()) {
                log.error("Error parsing " + NOTIFICATION_JOB_PROCESSOR_TIMOEOUT, e);
            }
        }
    }


}
