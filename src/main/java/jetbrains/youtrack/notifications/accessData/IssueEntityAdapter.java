/*
 * Adapts one issue entity for notification templates. Most getters delegate to the entity's
 * persistent implementation, looked up through DnqUtils. The collection getters filter the issue's
 * attachments, comments, linked issues and project fields down to those that pass the access
 * checks. Arbitrary properties are read through an EntityWrapper that is built on first use and
 * then reused. getFields pairs each readable project field with this issue's value and color for
 * it in a FieldAdapter.
 */
package jetbrains.youtrack.notifications.accessData;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IFieldAdapter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

public class IssueEntityAdapter extends IssueAdapter {
  private Entity issue;
  /**
   * Stays null until get first needs it, then holds the wrapper for the lifetime of the adapter.
   */
  private EntityWrapper wrapper;

  public IssueEntityAdapter(Entity issue) {
    this.issue = issue;
    wrapper = null;
  }

  private EntityWrapper getIssueWrapper() {
    if (wrapper == null) {
      // Built lazily, so adapters that are never asked for properties do not look up the resolver.
      wrapper = ((ValueResolverFactory) ServiceLocator.getBean("valueResolverFactory")).getValueResolver(issue).wrapEntity(issue);
    }
    return wrapper;
  }

  @Override
  public boolean isFixed() {
    // Uses the shared state check in IssueAdapter.
    return isIssueFixed(issue);
  }

  @Override
  public boolean isResolved() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue);
  }

  @Override
  public boolean isStarred() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isStarred(issue);
  }

  @Override
  public String getId() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  @Override
  public Object get(String key) {
    return getIssueWrapper().get(key);
  }

  @Override
  public Iterable<Entity> getAttachments() {
    // Only attachments passing checkAccess are listed; getInvisibleAttachmentCount counts the
    // rest, so under the same access state the two together cover every attachment.
    return Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(issue, "attachments")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return IssueAttachmentImpl.checkAccess(it);
      }
    });
  }

  @Override
  public int getInvisibleAttachmentCount() {
    // Uses the inverse of the filter in getAttachments; for example, 5 attachments with 2 failing
    // checkAccess gives 2 here and 3 listed there.
    return QueryOperations.getSize(Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(issue, "attachments")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(IssueAttachmentImpl.checkAccess(it));
      }
    }));
  }

  public Iterable<Entity> getComments() {
    // Each comment is filtered through its own isAccessible check, not the check used for
    // attachments.
    return Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(issue, "comments")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
      }
    });
  }

  @Override
  public Iterable<Entity> getTags() {
    // Returns only the tags set explicitly on the issue, as the issue implementation provides
    // them.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getExplicitTags(issue);
  }

  @Override
  public Iterable<String> getLinkRoles() {
    return IssueLinkPrototypeUtil.getDistinguishableDirectedLinks(issue);
  }

  @Override
  public Iterable<Entity> getLinkedIssues(final String linkRole) {
    // Linked issues that fail the READ access check are dropped; the role string is passed through
    // unchanged.
    return Sequence.<Entity>fromIterable(IssueLinkPrototypeUtil.getLinkedIssuesByRole(issue, linkRole)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isAccessible(Operation.READ, it);
      }
    });
  }

  @Override
  public Iterable<? extends IFieldAdapter> getFields() {
    // Fields come in the project's sorted order, and the filter and the mapping below keep that
    // order.
    return Sequence.<Entity>fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project")).getSortedFields(AssociationSemantics.getToOne(issue, "project"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Read access is checked for each field against this issue and the current user from the
        // currentUser bean.
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isReadAccessible(IssueEntityAdapter.this.issue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
      }
    }).select(new ISelector<Entity, FieldAdapter>() {
      public FieldAdapter select(Entity f) {
        // The value comes from the field's prototype and the color from the project field, both
        // evaluated for this issue when the adapter is created.
        return new FieldAdapter(f, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(f, "prototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(f, "prototype")), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(f, "ProjectCustomField")).getColor(issue, f));
      }
    });
  }

  @Override
  public Entity getAdaptedIssue() {
    // Returns the same entity that was passed to the constructor.
    return issue;
  }
}
