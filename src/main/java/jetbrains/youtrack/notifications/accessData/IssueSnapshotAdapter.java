/*
 * Captures one issue's state when it is constructed and serves it to notification templates
 * through a key lookup and typed accessors. The constructor fills three maps: built-in properties
 * and link collections, project custom fields wrapped as FieldAdapter, and linked issues grouped
 * by link role. The accessors only read these maps. Attachments, comments, tags, fields and linked
 * issues are filtered by access checks when the accessor is called, not when the snapshot is
 * taken. The fixed flag is also computed once, in the constructor.
 */
package jetbrains.youtrack.notifications.accessData;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IFieldAdapter;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

public class IssueSnapshotAdapter extends IssueAdapter {
  private static final String ID_NAME = "id";
  private static final String RESOLVED_PROPERTY_NAME = "resolved";
  private static final String CREATED_PROPERTY_NAME = "created";
  private static final String[] SIMPLE_PROPERTY_NAMES = {"summary", "votes", "numberInProject"};
  private static final String[] SIMPLE_BLOB_NAMES = {"description"};
  private static final String[] SINGLE_VALUE_LINK_NAMES = {"project", "reporter", "permittedGroup"};
  private static final String ATTACHMENTS_LINK_NAME = "attachments";
  private static final String COMMENTS_LINK_NAME = "comments";
  private static final String TAGS_LINK_NAME = "tags";

  /**
   * Built-in values keyed by property or link name. Attachments, comments and tags are stored as
   * the iterables returned by getLinks and are cast back to Iterable<Entity> by the accessors.
   */
  private Map<String, Object> properties;
  private Map<String, FieldAdapter> fields;
  private Map<String, Iterable<Entity>> groupedLinks;
  private boolean isFixed;
  private Entity adaptedIssue;

  public IssueSnapshotAdapter(Entity issue) {
    adaptedIssue = issue;
    // Computed once here, so isFixed() reports the state at snapshot time.
    isFixed = isIssueFixed(issue);
    properties = MapSequence.fromMap(new HashMap<String, Object>());
    // The id comes from IssueImpl.getId, not from a stored property, and getId() later casts it to
    // String.
    MapSequence.fromMap(properties).put(ID_NAME, ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    MapSequence.fromMap(properties).put(RESOLVED_PROPERTY_NAME, issue.getProperty(RESOLVED_PROPERTY_NAME));
    MapSequence.fromMap(properties).put(CREATED_PROPERTY_NAME, issue.getProperty(CREATED_PROPERTY_NAME));
    for (String propertyName : SIMPLE_PROPERTY_NAMES) {
      MapSequence.fromMap(properties).put(propertyName, issue.getProperty(propertyName));
    }
    for (String blobName : SIMPLE_BLOB_NAMES) {
      MapSequence.fromMap(properties).put(blobName, issue.getBlobString(blobName));
    }
    for (String linkName : SINGLE_VALUE_LINK_NAMES) {
      MapSequence.fromMap(properties).put(linkName, issue.getLink(linkName));
    }
    MapSequence.fromMap(properties).put(ATTACHMENTS_LINK_NAME, issue.getLinks(ATTACHMENTS_LINK_NAME));
    MapSequence.fromMap(properties).put(COMMENTS_LINK_NAME, issue.getLinks(COMMENTS_LINK_NAME));
    MapSequence.fromMap(properties).put(TAGS_LINK_NAME, issue.getLinks(TAGS_LINK_NAME));
    // accessOrder is false, so iteration follows insertion order. getFields therefore yields
    // fields in the order the project's getSortedFields returns them.
    fields = MapSequence.fromMap(new LinkedHashMap<String, FieldAdapter>(16, (float) 0.75, false));
    for (Entity field : Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project")).getSortedFields(AssociationSemantics.getToOne(issue, "project")))) {
      // Keyed by the prototype's name. If two project fields share a prototype name, the later put
      // replaces the value but keeps the earlier position in the map. Each FieldAdapter receives
      // the field, the issue's value from the prototype and the color for that value.
      MapSequence.fromMap(fields).put(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), new FieldAdapter(field, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(field, "prototype")), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getColor(issue, field)));
    }
    groupedLinks = MapSequence.fromMap(new HashMap<String, Iterable<Entity>>());
    for (String linkRole : Sequence.fromIterable(IssueLinkPrototypeUtil.getDistinguishableDirectedLinks(issue))) {
      // Each role's linked issues are copied into a list here. getLinkedIssues filters that list
      // on every call.
      MapSequence.fromMap(groupedLinks).put(linkRole, Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssuesByRole(issue, linkRole)).toListSequence());
    }
  }

  /**
   * Custom fields are looked up first, so a custom field whose name equals a built-in key such as
   * "summary" hides the property value. Keys found in neither map return null.
   */
  public Object get(String key) {
    FieldAdapter field = MapSequence.fromMap(fields).get(key);
    if (field != null) {
      return field.getValue();
    }
    return MapSequence.fromMap(properties).get(key);
  }

  /**
   * True only when no issue entity was given to the constructor, as judged by
   * EntityOperations.equals.
   */
  public boolean isEmpty() throws TemplateModelException {
    return EntityOperations.equals(this.adaptedIssue, null);
  }

  public boolean isFixed() {
    return isFixed;
  }

  public String getId() {
    return (String) MapSequence.fromMap(properties).get(ID_NAME);
  }

  /**
   * True when at least one tag is owned by the current user and has the star service's star name.
   * The query runs on the stored tag iterable on each call.
   */
  public boolean isStarred() {
    Iterable<Entity> tags = (Iterable<Entity>) MapSequence.fromMap(properties).get(TAGS_LINK_NAME);
    return !(QueryOperations.isEmpty(QueryOperations.query(tags, "IssueTag", new And(new LinkEqual("owner", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), new PropertyEqual("name", ((StarService) ServiceLocator.getBean("starService")).getStarName())))));
  }

  /**
   * The complement of getAttachments: it counts attachments for which
   * IssueAttachmentImpl.checkAccess is false.
   */
  public int getInvisibleAttachmentCount() {
    return QueryOperations.getSize(Sequence.fromIterable(((Iterable<Entity>)MapSequence.fromMap(properties).get(ATTACHMENTS_LINK_NAME))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return !(IssueAttachmentImpl.checkAccess(it));
      }
    }));
  }

  /**
   * Keeps only fields that are read-accessible. The filter runs lazily, each time the result is
   * iterated.
   */
  public Iterable<? extends IFieldAdapter> getFields() {
    return Sequence.fromIterable(MapSequence.fromMap(fields).values()).where(new IWhereFilter<FieldAdapter>() {

      public boolean accept(FieldAdapter f) {
        return f.isReadAccessible();
      }
    });
  }

  /**
   * Checks only whether the captured "resolved" value is non-null.
   */
  public boolean isResolved() {
    return MapSequence.fromMap(properties).get(RESOLVED_PROPERTY_NAME) != null;
  }

  public Iterable<Entity> getTags() {
    // The current user is resolved once per call, then reused for every tag's visibility check.
    final Entity current = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();

    // Explicit tags are kept only if the WatchFolder visibility check passes for the current user.
    return Sequence.fromIterable(IssueTagImpl.whereExplicit(((Iterable<Entity>)MapSequence.fromMap(properties).get(TAGS_LINK_NAME)))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isVisibleFor(current, it);
      }
    });
  }

  public Iterable<Entity> getAttachments() {
    return Sequence.fromIterable(((Iterable<Entity>)MapSequence.fromMap(properties).get(ATTACHMENTS_LINK_NAME))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return IssueAttachmentImpl.checkAccess(it);
      }
    });
  }

  public Iterable<Entity> getComments() {
    // Keeps only comments for which IssueCommentImpl.isAccessible is true.
    return Sequence.fromIterable(((Iterable<Entity>)MapSequence.fromMap(properties).get(COMMENTS_LINK_NAME))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
      }
    });
  }

  public Iterable<String> getLinkRoles() {
    // Returns the roles computed at construction, whether or not any linked issue under a role
    // passes the READ filter.
    return MapSequence.fromMap(groupedLinks).keySet();
  }

  public Iterable<Entity> getLinkedIssues(String role) {
    // Filters the role's stored list by an Issue READ access check each time it is iterated.
    return Sequence.fromIterable(MapSequence.fromMap(groupedLinks).get(role)).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isAccessible(Operation.READ, it);
      }
    });
  }

  public Entity getAdaptedIssue() {
    return adaptedIssue;
  }

  @Deprecated
  public Object getFieldValue(String fieldName) {
    // Unlike get, this returns the FieldAdapter's raw value, and it returns null when no field has
    // that name.
    final FieldAdapter field = MapSequence.fromMap(fields).get(fieldName);
    return field == null ? null : field.getRawValue();
  }
}
