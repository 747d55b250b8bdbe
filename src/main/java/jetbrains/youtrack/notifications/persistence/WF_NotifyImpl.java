/*
 * Static helpers that workflow code calls to message users: email through the notification
 * provider's instant notify methods, and an instant message under a separate prefix. Each send
 * runs in its own transaction, looks up services from ServiceLocator by bean name, and increments
 * a statistics counter after the provider call. The two- and four-argument notify overloads funnel
 * into the five-argument one, filling in false and a null project.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.notifications.NotificationProvider;
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

import org.jetbrains.annotations.Nullable;

public class WF_NotifyImpl extends BasePersistentClassImpl  {
  private static String __ENTITY_TYPE__ = "WF_Notify";
  /**
   * Prefix handed to the provider to select the email channel.
   */
  private static final String USER_EMAIL_PREFIX = "n";
  /**
   * Prefix handed to the provider to select the jabber channel.
   */
  private static final String USER_JABBER_PREFIX = "j";

  public void run(){
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String __METHOD_ENTITY_TYPE__) {
    Entity e = super._constructor(__METHOD_ENTITY_TYPE__);
    return e;
  }

  private static Entity constructor() {
    return ((WF_NotifyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Counts one group notification, then calls notify for each member, so each member also adds one
   * email count: a group of 3 users adds 1 group count and 3 email counts, in 3 separate
   * transactions.
   */
  public static void notifyAllUsers(final String subject, final String body, final Entity group) {
    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(((StatisticsFeatureDescription) ServiceLocator.getBean("groupNotificationWasSentFromWorkflow")));
    Sequence.fromIterable(AssociationSemantics.getToMany(group, "users")).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        WF_NotifyImpl.notify(subject, body, it);
      }
    });
  }

  public static void notify(String subject, String body, Entity user) {
    WF_NotifyImpl.notify(subject, body, false, user);
  }

  public static void sendMail(final String subject, final String body, final Entity user) {
    // Uses the unconditional provider call, the same one notify picks when told to ignore the
    // own-changes setting, with no sender and no project.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NotificationProvider) ServiceLocator.getBean("notificationProvider")).instantUnconditionalNotify(user, WF_NotifyImpl.USER_EMAIL_PREFIX, null, null, YouTrackNotificationHeader.SIMPLE, subject, body, null);
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(((StatisticsFeatureDescription) ServiceLocator.getBean("emailNotificationToUserWasSentFromWorkflow")));
      }
    });

  }

  public static void sendJabber(final String message, final Entity user) {
    // The message travels in the last argument; header, subject and body are null, and the
    // conditional provider call is used.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NotificationProvider) ServiceLocator.getBean("notificationProvider")).instantConditionalNotify(user, WF_NotifyImpl.USER_JABBER_PREFIX, null, null, null, null, null, message);
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(((StatisticsFeatureDescription) ServiceLocator.getBean("jabberNotificationToUserWasSentFromWorkflow")));
      }
    });

  }

  public static void notify(String subject, String body, boolean ignoreNotifyOnOwnChangesSetting, Entity user) {
    // The project is null here, so the provider receives no project.
    WF_NotifyImpl.notify(subject, body, ignoreNotifyOnOwnChangesSetting, null, user);
  }

  public static void notify(final String subject, final String body, @Nullable final boolean ignoreNotifyOnOwnChangesSetting, @Nullable final Entity project, final Entity user) {
    // The statistics counter is bumped inside the same transaction, after whichever provider call
    // ran.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // True selects the unconditional call and false the conditional one; both pass the current
        // user as sender.
        if (ignoreNotifyOnOwnChangesSetting) {
          ((NotificationProvider) ServiceLocator.getBean("notificationProvider")).instantUnconditionalNotify(user, WF_NotifyImpl.USER_EMAIL_PREFIX, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project, YouTrackNotificationHeader.SIMPLE, subject, body, null);
        } else {
          ((NotificationProvider) ServiceLocator.getBean("notificationProvider")).instantConditionalNotify(user, WF_NotifyImpl.USER_EMAIL_PREFIX, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project, YouTrackNotificationHeader.SIMPLE, subject, body, null);
        }
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(((StatisticsFeatureDescription) ServiceLocator.getBean("emailNotificationToUserWasSentFromWorkflow")));
      }
    });
  }
}
