/*
 * Builds sample NotificationData for rendering notification templates in a test, using a real
 * issue, user, comment, project and tag from the database plus fixed placeholder values.
 * createTestData picks a path by template id. If a registered notification case claims the id,
 * that case builds the data. Otherwise component data comes either from a reconstructed event of
 * the template's category or from a universal set of variables meant to cover any component
 * template. Each path that returns data ends by adding the two shared flags set through the
 * setters, and the issue and project are looked up lazily and cached in fields.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.scheduling.SchedulingOptions;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.event.rollback.IEventRollbackService;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;

import webr.framework.controller.CentralManager;

/**
 * Instances keep mutable state (the cached issue and project and two flags), so the data reflects
 * whatever was set on this builder before a create call.
 */
public class TestDataBuilder {
  /**
   * Sample value put under "password" in universal data, for display only.
   */
  private static final String TEST_PASSWORD = "1234567890";
  private static final String TEST_EMAIL = "test@mail.example";

  /**
   * Placeholder error exposed to templates as "exception"; it is created once in the constructor
   * and never thrown here.
   */
  private Throwable exception;
  private Entity _issue;
  private Entity _project;
  /**
   * Resolved when the field is initialized, which runs before the constructor body.
   */
  private String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.Test_import_message");
  private String _messageInReplyTo;
  private boolean myInitialNotification;
  private boolean myOnlyViaDuplicate;

  public TestDataBuilder() {
    // Two localized lines joined by a newline, so templates can show multi-line quoted reply text.
    _messageInReplyTo = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.First_line_of_test_message_notification_generated_in_reply_to") + '\n' + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.second_line_of_test_message");
    // Both flags start false, so addSharedVariables writes false unless the setters are called.
    setInitialNotification(false);
    setOnlyViaDuplicate(false);
    exception = new Exception(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.Moke_error_for_notification_templates_testing"));
  }

  /**
   * Takes the first registered case whose template ids contain the given name; null means no case
   * claims it, and the request goes to component data instead.
   */
  public NotificationData createTestData(final String templateFileName) throws IllegalArgumentException {
    final NotificationCase nCase = Sequence.fromIterable(((NotificationCasePool) ServiceLocator.getBean("notificationCasePool")).getCases()).where(new IWhereFilter<NotificationCase>() {
      public boolean accept(NotificationCase each_NotificationCase) {
        return SetSequence.fromSet(each_NotificationCase.getAllTemplateIds()).contains(templateFileName);
      }
    }).first();
    return (nCase == null ? createNotificationComponentTestData(templateFileName) : createNotificationCaseTestData(nCase));
  }

  public NotificationData createNotificationCaseTestData(NotificationCase nCase) throws IllegalArgumentException {
    // The case gets the cached issue and the current user as they are, including a null issue when
    // none was found.
    NotificationData data = nCase.createTestData(getIssue(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    addSharedVariables(data);
    return data;
  }

  public NotificationData createNotificationComponentTestData(final String id) throws IllegalArgumentException {
    // Component data needs a test issue, so this fails with a localized IllegalArgumentException
    // when no readable, non-draft, non-deleted issue exists.
    if (EntityOperations.equals(this.getIssue(), null)) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.Test_issue_is_undefined"));
    }
    if (id != null) {

      List<AuxiliaryTemplateDescriptor> templates = ((NotificationGroup) ServiceLocator.getBean("templateComponentGroup")).getTemplates();
      // Finds the descriptor whose file name equals the id using a null-tolerant comparison; a
      // null template list yields no descriptor.
      final AuxiliaryTemplateDescriptor desc = (templates == null ? null : ListSequence.fromList(templates).findFirst(new IWhereFilter<AuxiliaryTemplateDescriptor>() {
        public boolean accept(AuxiliaryTemplateDescriptor it) {
          return equalsTemplateName(it.getFileName(), id);
        }
      }));
      // Only descriptors with an event category use the event path; null ids, unknown ids and
      // descriptors without a category fall through to universal data.
      if (desc != null && desc.getEventCategory() != null) {
        return createEventBasedData(desc.getEventCategory(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      }
    }
    return createUniversalData();
  }

  /**
   * Replays the issue's history as reversed in-memory events and uses the first one of the
   * requested category that the category can wrap in an adapter, placing it under "event" next to
   * a snapshot of the issue.
   */
  private NotificationData createEventBasedData(final EventCategory category, Entity user) throws IllegalArgumentException {
    final IssueAdapter adapter = new IssueSnapshotAdapter(this.getIssue());
    Iterable<Event> events = ((IEventRollbackService) ServiceLocator.getBean("eventRollbackService")).reconstructInMemoryReversedEvents(this.getIssue());
    final Event event = Sequence.fromIterable(events).findFirst(new IWhereFilter<Event>() {
      public boolean accept(Event it) {
        // The adapter check skips events of the right category that this category cannot
        // represent; the adapter is built again below for the chosen event.
        return equalsCategory(it.getCategory(), category) && category.createAdapter(it) != null;
      }
    });

    // Fails with a localized message naming the category when the issue has no usable change of
    // that kind.
    if (event == null) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.Test_issue_has_no_changes_for_{0}", category.getName()));
    }
    NotificationData data = new NotificationData(getIssue());
    data.set("issue", adapter);
    data.set("event", category.createAdapter(event));
    data.set("to", user);
    data.set("from", user);
    // Inline CSS strings that templates insert as style attributes for change rows.
    data.set("change_style", "width: 100%;");
    data.set("title_style", "width:116px; padding: 10px 0; vertical-align: top; color: #888888;");
    data.set("value_style", "padding: 10px 0;");
    addSharedVariables(data);
    return data;
  }


  /**
   * When the issue is unusable (null, removed or deleted) it scans all comments for the first
   * non-deleted, accessible one on a non-deleted, non-draft issue; otherwise it takes the last
   * accessible comment of the cached issue.
   */
  private Entity extractCommentFromIssue(Entity i) throws IllegalArgumentException {
    Entity comment = (badIssue(i) ? QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("IssueComment")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity c) {
        Entity issue = AssociationSemantics.getToOne(c, "issue");
        return !PrimitiveAssociationSemantics.get(c, "deleted", Boolean.class, false) && !PrimitiveAssociationSemantics.get(issue, "deleted", Boolean.class, null) && !((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue) && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(c, "IssueComment")).isAccessible(c);
      }
    })) : QueryOperations.getLast(((IssueImpl) DnqUtils.getPersistentClassInstance(this.getIssue(), "Issue")).getAccessibleComments(true, this.getIssue())));
    if (EntityOperations.equals(comment, null)) {
      // The error names the issue id, or the application name when no issue was passed.
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.{0}_does_not_have_comments_to_use_it_as_test_data", (EntityOperations.equals(i, null) ? ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() : ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i))));
    }
    return comment;
  }

  private Entity extractProjectFromIssue(Entity i) throws IllegalArgumentException {
    // Fallback is the first project the current user may read; otherwise the cached issue's own
    // project.
    Entity project = (badIssue(i) ? QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity p) {
        return ((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).isAccessible(Operation.READ, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), p);
      }
    })) : AssociationSemantics.getToOne(this.getIssue(), "project"));
    if (EntityOperations.equals(project, null)) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.{0}_does_not_have_any_project_to_use_it_as_test_data", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    }
    return project;
  }

  private Entity extractTagFromIssue(Entity i) throws IllegalArgumentException {

    // Fallback is the first tag visible to the current user that is not the star tag; otherwise
    // the last explicit tag of the cached issue.
    Entity tag = (badIssue(i) ? QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("IssueTag")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity t) {
        // Tags without a name are compared as the folder null name, so they pass unless the star
        // name is the same value.
        return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(t, "WatchFolder")).isVisibleFor(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), t) && notEqualsName(PrimitiveAssociationSemantics.get(t, "name", String.class, IssueFolderImpl.getNullName()), ((StarService) ServiceLocator.getBean("starService")).getStarName());
      }
    })) : QueryOperations.getLast(((IssueImpl) DnqUtils.getPersistentClassInstance(this.getIssue(), "Issue")).getExplicitTags(this.getIssue())));
    if (EntityOperations.equals(tag, null)) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.{0}_does_not_have_any_tags_to_use_it_as_test_data", (EntityOperations.equals(i, null) ? ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() : ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i))));
    }
    return tag;
  }

  private boolean badIssue(Entity i) {
    // Checks run in this order so that a null issue short-circuits before the removed and deleted
    // checks touch it.
    return EntityOperations.equals(i, null) || EntityOperations.isRemoved(i) || PrimitiveAssociationSemantics.get(i, "deleted", Boolean.class, null);
  }

  /**
   * Starts from the digest case's test data and adds every variable a component template may read,
   * so one data set can render any of them.
   */
  private NotificationData createUniversalData() throws IllegalArgumentException {
    Entity i = this.getIssue();
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    IssueAdapter adapter = new IssueSnapshotAdapter(i);
    NotificationData data = ((NotificationCase) ServiceLocator.getBean("digestIssueNotificationCase")).createTestData(i, user);
    data.set("issue", adapter);
    // Each extract call throws when nothing suitable exists, so universal data fails if the
    // database has no usable comment, project or tag.
    data.set("comment", extractCommentFromIssue(i));
    data.set("project", extractProjectFromIssue(i));
    data.set("tag", extractTagFromIssue(i));
    data.set("untag", false);
    data.set("unvote", false);
    data.set("votes", 1);
    data.set("to", user);
    data.set("from", user);
    data.set("exception", exception);
    data.set("message", message);
    data.set("fromEmail", TEST_EMAIL);
    data.set("newUser", user);
    data.set("password", TEST_PASSWORD);
    data.set("inReplyToMessageText", _messageInReplyTo);
    data.set("ruleMaintainer", user);
    // The interval is divided by 60 before display; for example 300 gives 5.
    data.set("minFetchingInterval", SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack() / 60);
    data.set("role", "reporter");
    addSharedVariables(data);
    return data;
  }

  /**
   * Written on every returned data set so templates can branch on the two flags.
   */
  private void addSharedVariables(NotificationData data) {
    data.set("init_notification", getInitialNotification());
    data.set("only_via_duplicate", getOnlyViaDuplicate());
  }

  /**
   * Caches the first non-draft, non-deleted issue readable by the current user, and searches again
   * when the cache is null or removed; it may stay null, in which case each call repeats the
   * query.
   */
  public Entity getIssue() {
    if (EntityOperations.equals(_issue, null) || EntityOperations.isRemoved(_issue)) {
      _issue = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("Issue")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity i) {
          return !((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i) && !PrimitiveAssociationSemantics.get(i, "deleted", Boolean.class, null) && ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isAccessible(Operation.READ, i);
        }
      }));
    }
    return _issue;
  }

  /**
   * An explicit issue replaces the search result; if it is later removed, the next getIssue
   * searches again.
   */
  public void setIssue(Entity value) {
    _issue = value;
  }

  public Entity getProject() {
    // Derived from the current issue, and extractProjectFromIssue throws when no project can be
    // found.
    if (EntityOperations.equals(_project, null) || EntityOperations.isRemoved(_project)) {
      _project = extractProjectFromIssue(this.getIssue());
    }
    return _project;
  }

  public void setProject(Entity value) {
    _project = value;
  }

  public boolean getInitialNotification() {
    return myInitialNotification;
  }

  public void setInitialNotification(boolean value) {
    myInitialNotification = value;
  }

  public boolean getOnlyViaDuplicate() {
    return myOnlyViaDuplicate;
  }

  public void setOnlyViaDuplicate(boolean value) {
    myOnlyViaDuplicate = value;
  }

  /**
   * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean equalsTemplateName(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalsCategory(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  /**
   * Inverse of the same test: true when exactly one side is null or the values differ.
   */
  private static boolean notEqualsName(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}
