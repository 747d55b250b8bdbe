package jetbrains.youtrack.notifications.sending;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.springframework.mail.javamail.JavaMailSenderImpl;

public class MessageIdUtils
{
    /**
     * Host of the "mailSender2" bean. Every generated id and the match pattern depend on it, so
     * ids built under another host no longer match.
     */
    public static String getHostName()
    {
        return ((JavaMailSenderImpl) ServiceLocator.getBean("mailSender2")).getHost();
    }

    // Message-Id of the form <System{millis}@host>
    public static String generateSystemId()
    {
        // Two calls in the same millisecond yield the same id.
        return "<System" + Long.toString(System.currentTimeMillis()) + "@" + getHostName() + ">";
    }

    // Message-Id of the form <Issue{millis}@host>
    public static String generateIssueId()
    {
        return "<Issue" + Long.toString(System.currentTimeMillis()) + "@" + getHostName() + ">";
    }

    // Message-Id derived from the issue entity id: <{entityId}@host>
    public static String generateRootId(Entity nonHistoricalIssue)
    {
        return "<" + nonHistoricalIssue.getId().toString() + "@" + getHostName() + ">";
    }

    // id matches if it starts with System\d+, Issue\d+ or \d+-\d+, followed by @host and anything else
    public static boolean isYoutrackGeneratedMessageId(String id)
    {
        // matches() needs the whole string to fit, so the id must be given without the leading "<"
        // that the generators add.
        Pattern p = Pattern.compile("((System|Issue)(\\d+)|(\\d+)-(\\d+))@" + getHostName() + ".*");
        Matcher m = p.matcher(id);
        return m.matches();
    }
}
