/*
 * Finds @login mentions in comment and description text and records a mention reason in
 * NotificationTasks for each matching user. analyze keeps adapters whose category is comment text
 * or description and passes each event with a null old value to findMentions. findMentions cuts
 * the text into candidate mentions and passes each one, together with the event target, to
 * tryToAppendMentionReasons. That method resolves users by greedy login search, follows chained
 * "@a@b" runs, and skips users who disabled mention notifications or cannot read the entity.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventNotificationAdapter;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MentionUserAnalyzer {

  private static final char USER_LOGIN_MARK = '@';
  private static final char DEFAULT_LOGIN_SEPARATOR = ' ';
  private static final String DEFAULT_VALID_LOGIN_PREFIX = "_";

  protected  static Log log = LogFactory.getLog(MentionUserAnalyzer.class);
  private NotificationTasks tasks;
  private String reasonIssueId;

  public MentionUserAnalyzer(String reasonIssueId, NotificationTasks tasks) {
    this.reasonIssueId = reasonIssueId;
    this.tasks = tasks;
  }

  public void analyze(Iterable<EventNotificationAdapter> adapters) {
    final EventCategory commentTextCategory = ((EventCategory) ServiceLocator.getBean("commentTextCategory"));
    final EventCategory descriptionTextCategory = ((EventCategory) ServiceLocator.getBean("descriptionCategory"));

    for (EventNotificationAdapter adapter : Sequence.fromIterable(adapters).where(new IWhereFilter<EventNotificationAdapter>() {
      public boolean accept(EventNotificationAdapter it) {
        return it.getAdaptedEventCategory() == commentTextCategory || it.getAdaptedEventCategory() == descriptionTextCategory;
      }
    })) {
      final Event event = adapter.getEvent();
      // Only events whose old value is null are scanned, so changes that replace existing text
      // produce no mentions here.
      if (event.getOldPropertyValue() == null) {
        findMentions(event);
      }
    }
  }

  private void findMentions(Event event) {
    Entity entity = null;
    String text = (String) event.getNewPropertyValue();
    if (text == null || text.length() == 0) {
      return;
    }
    // The trailing space closes a mention that runs to the end of the text. For example, "hi @bob"
    // becomes "hi @bob ": the mark is at 3, the space at 7 ends the mention, and the substring
    // from 4 to 7 is "bob".
    text += DEFAULT_LOGIN_SEPARATOR;
    final int length = text.length();
    int currentMentionMark = -1;
    for (int i = 0; i < length; ++i) {
      final char c = text.charAt(i);
      if (currentMentionMark != -1) {
        // A mention ends at a space or at any character that LoginUtils rejects when placed after
        // the "_" prefix.
        if (c == DEFAULT_LOGIN_SEPARATOR || !(LoginUtils.isValidLogin(DEFAULT_VALID_LOGIN_PREFIX + c))) {
          int mentionEnd = i;
          int mentionBegin = currentMentionMark + 1;
          // An '@' followed directly by a terminator gives an empty range, which is skipped. The
          // event target is fetched once, at the first non-empty mention.
          if (mentionEnd > mentionBegin) {
            if (EntityOperations.equals(entity, null)) {
              entity = event.getTarget();
            }
            tryToAppendMentionReasons(entity, text.substring(mentionBegin, mentionEnd));
          }
          // The character that ended the mention is not rechecked as a new '@' mark in the same
          // step.
          currentMentionMark = -1;
        }
      } else if (c == USER_LOGIN_MARK) {
        currentMentionMark = i;
      }
    }
  }

  private void tryToAppendMentionReasons(Entity entity, String mention) {
    String mentionRemainder = mention;
    // The whole mention is searched first. Each found user's login length is then cut from the
    // front of the remainder.
    Entity user = ((UserFilterService) ServiceLocator.getBean("userFilterService")).searchGreedyByLogin(mentionRemainder);
    if (EntityOperations.equals(user, null) && log.isInfoEnabled()) {
      log.info("Could not find any user login in mention [" + entity.getId() + ":" + mention + "]");
    }

    while (!EntityOperations.equals(user, null)) {
      // A user who disabled mention notifications is only logged, but the loop still advances past
      // that user's login.
      if (!(((UserProfileService) ServiceLocator.getBean("userProfileService")).getNotificationsProfile(user).isMentionNotificationsEnabled())) {
        if (log.isInfoEnabled()) {
          log.info("Skip mention of user \"" + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " in [" + entity.getId() + ":" + mention + "] - disabled @Mention");
        }
      } else if (isAccessible(entity, user)) {
        tasks.addMentionReason(user, entity, reasonIssueId);
      }
      mentionRemainder = mentionRemainder.substring(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>").length());
      // A following '@' chains to another login. For example, with a found login "alice", the
      // remainder "alice@bob" becomes "@bob", then "bob", which is searched next.
      if (!(mentionRemainder.isEmpty()) && mentionRemainder.charAt(0) == USER_LOGIN_MARK) {
        mentionRemainder = mentionRemainder.substring(1);
        user = (mentionRemainder.isEmpty()) ? null : ((UserFilterService) ServiceLocator.getBean("userFilterService")).searchGreedyByLogin(mentionRemainder);
      } else {
        user = null;
      }
    }
  }

  private boolean isAccessible(Entity entity, Entity user) {
    // An issue needs READ access for the user. A comment needs READ access itself, and its parent
    // issue must also pass this check through the recursive call.
    return DnqUtils._instanceOf(entity, "Issue") && ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.as(entity, "Issue"), "Issue")).isAccessible(Operation.READ, user, DnqUtils.as(entity, "Issue")) || DnqUtils._instanceOf(entity, "IssueComment") && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(DnqUtils.as(entity, "IssueComment"), "IssueComment")).isAccessible(user, Operation.READ, DnqUtils.as(entity, "IssueComment")) && isAccessible(AssociationSemantics.getToOne(DnqUtils.as(entity, "IssueComment"), "issue"), user);
  }
}
