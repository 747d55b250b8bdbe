/*
 * Holds a notification's data model as a map keyed by the reference names declared here, and
 * templates read it through getRootMap. Each instance starts with an "application" entry holding
 * name, version, build and base URL. A "wiki" entry is added too when an issue is given. Callers
 * then add further entries with set.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.model.WikiDirectiveModel;

import webr.framework.controller.CentralManager;

public class NotificationData {

  /**
   * These keys belong to the nested application map, not to the root map.
   */
  public final static String APPLICATION_REFERENCE = "application";
  public final static String APPLICATION_NAME_REFERENCE = "name";
  public final static String APPLICATION_VERSION_REFERENCE = "version";
  public final static String APPLICATION_BUILD_REFERENCE = "build";
  public final static String APPLICATION_BASE_URL_REFERENCE = "url";

  /**
   * Root-level keys, matching the variable names listed in TemplateVariableTypes.
   */
  public final static String ISSUE_REFERENCE = "issue";
  public final static String ISSUE_CHANGE_REFERENCE = "change";
  public final static String CHANGES_REFERENCE = "changes";
  public final static String CHANGES_AUTHOR_REFERENCE = "from";
  public final static String RECEPIENT_REFERENCE = "to";
  public final static String HEADER_REFERENCE = "header";
  public final static String REASON_REFERENCE = "reason";
  public final static String COMMENT_REFERENCE = "comment";
  public final static String COMMENT_UPDATED_REFERENCE = "comment_updated";
  public final static String TAG_REFERENCE = "tag";
  public final static String UNTAG_REFERENCE = "untag";
  public final static String UNVOTE_REFERENCE = "unvote";
  public final static String VOTES_REFERENCE = "votes";
  public final static String EXCEPTION_REFERENCE = "exception";
  public final static String MESSAGE_REFERENCE = "message";
  public final static String PROJECT_REFERENCE = "project";
  public final static String INIT_NOTIFICATION_REFERENCE = "init_notification";

  public final static String ONLY_VIA_DUPLICATE_REFERENCE = "only_via_duplicate";
  public final static String EVENT_REFERENCE = "event";

  /**
   * Raw map, so values of any type can be stored; set with an existing key replaces the earlier
   * value.
   */
  private Map root = new HashMap();

  public NotificationData() {
    // Passes a null issue, so the model gets application info but no wiki entry.
    this(null);
  }

  public NotificationData(Entity issue) {
    // Both loaders run on every construction, so the centralManager and notificationsConfig beans
    // must be resolvable whenever a NotificationData is built.
    loadApplicationInfo();
    loadWikiDirectiveWithIssueContext(issue);
  }

  public void set(String name, Object resource) {
    root.put(name, resource);
  }

  public Object get(String name) {
    return root.get(name);
  }

  /**
   * adds wiki support to the model
   * accepts the entity obtained from the issue DNQ wrapper
   *
   * @param issue IssueEntity entity
   */
  private void loadWikiDirectiveWithIssueContext(Entity issue) {
    // The wiki entry is added only when the issue is not null by EntityOperations.equals.
    if (!EntityOperations.equals(issue, null)) {
      set("wiki", new WikiDirectiveModel(issue));
    }
  }

  private void loadApplicationInfo() {
    Map app = new HashMap();
    app.put(APPLICATION_NAME_REFERENCE, ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    app.put(APPLICATION_VERSION_REFERENCE, ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
    app.put(APPLICATION_BUILD_REFERENCE, ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());
    // The base URL is read as a String property named "baseUrl" from the notificationsConfig
    // entity.
    app.put(APPLICATION_BASE_URL_REFERENCE, PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null));
    root.put(APPLICATION_REFERENCE, app);
  }

  public Map getRootMap() {
    return root;
  }

  public void merge(NotificationData oldData) {
  }
}
