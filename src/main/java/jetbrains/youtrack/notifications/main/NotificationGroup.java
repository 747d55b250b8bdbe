/*
 * Builds a tree of notification groups. Each group holds its own list of auxiliary template
 * descriptors and a set of subgroups. A group's path joins the ancestor names with "/", and its id
 * is a name-based UUID derived from that path. Titles and descriptions are looked up through the
 * localizer from stored message ids. getTemplateIds and getAllTemplates walk the tree to gather
 * file names or descriptors from the group and all its descendants.
 */
package jetbrains.youtrack.notifications.main;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationGroup {
  private static final String DEFAULT_NAME = "untitled";
  private static final String EMPTY_STRING = "";
  private static final String PATH_DELIMITER = "/";

  private UUID uuid;
  private String name = DEFAULT_NAME;
  private NotificationGroup parent;
  /**
   * A LinkedHashSet keeps insertion order, but getSubgroups returns the groups re-sorted by
   * ordinal.
   */
  private Set<NotificationGroup> subgroups = SetSequence.fromSet(new LinkedHashSet());
  private List<AuxiliaryTemplateDescriptor> templateDescriptors;
  private String myL10n_title_id;
  private String myL10n_description_id;
  private boolean myCustomizable;
  private int myOrdinal;

  public NotificationGroup() {
    setCustomizable(true);
  }

  @NotNull
  public String getPath() {
    // For example, group "b" under root "a" gives "a/b".
    return (parent == null ? name : parent.getPath() + PATH_DELIMITER + name);
  }

  public void setParentGroup(NotificationGroup parentGroup) {
    this.parent = parentGroup;
    // The parent must be non-null. This both sets the link upward and registers the group in the
    // parent's subgroups. A later call with another parent leaves this group in the first parent's
    // set as well.
    SetSequence.fromSet(parentGroup.subgroups).addElement(this);
  }

  public NotificationGroup getParentGroup() {
    return parent;
  }

  public Iterable<NotificationGroup> getSubgroups() {
    // Sorted in ascending ordinal order; groups with equal ordinals are not ordered by name.
    return SetSequence.fromSet(subgroups).sort(new ISelector<NotificationGroup, Comparable<?>>() {
      public Comparable<?> select(NotificationGroup it) {
        return it.getOrdinal();
      }
    }, true);
  }

  public String getId() {
    if (uuid == null) {
      // Computed once from the path bytes, so the same path gives the same id on every run.
      // Renaming or re-parenting after the first call does not change the cached id.
      uuid = UUID.nameUUIDFromBytes(getPath().getBytes());
    }
    return uuid.toString();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Checks direct subgroups only, not deeper descendants.
   */
  public boolean contains(NotificationGroup group) {
    return SetSequence.fromSet(subgroups).contains(group);
  }

  public void setTemplates(List<AuxiliaryTemplateDescriptor> descriptors) {
    this.templateDescriptors = descriptors;
  }

  void addTemplate(AuxiliaryTemplateDescriptor descriptor) {
    // the list is created lazily on the first added template
    if (templateDescriptors == null) {
      templateDescriptors = ListSequence.fromList(new LinkedList<AuxiliaryTemplateDescriptor>());
    }
    ListSequence.fromList(templateDescriptors).addElement(descriptor);
  }

  @Nullable
  public List<AuxiliaryTemplateDescriptor> getTemplates() {
    return templateDescriptors;
  }

  /**
   * Collects file names such as "digest.ftl", not the dot-stripped ids from
   * AuxiliaryTemplateDescriptor.getId, from this group and every descendant.
   */
  public Set<String> getTemplateIds() {
    Set<String> ids = SetSequence.fromSet(new HashSet<String>());
    for (NotificationGroup subgroup : SetSequence.fromSet(subgroups)) {
      SetSequence.fromSet(ids).addSequence(SetSequence.fromSet(subgroup.getTemplateIds()));
    }
    if (templateDescriptors != null) {
      SetSequence.fromSet(ids).addSequence(ListSequence.fromList(templateDescriptors).select(new ISelector<AuxiliaryTemplateDescriptor, String>() {
        public String select(AuxiliaryTemplateDescriptor it) {
          return it.getFileName();
        }
      }));
    }
    return ids;
  }

  @NotNull
  public String getTitle() {
    // A missing message id gives an empty string, so the result is never null.
    return (getL10n_title_id() == null ? EMPTY_STRING : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getL10n_title_id(), new Object[0]));
  }

  @NotNull
  public String getDescription() {
    return (getL10n_description_id() == null ? EMPTY_STRING : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getL10n_description_id(), new Object[0]));
  }

  public boolean isEnabled() {
    return true;
  }

  @NotNull
  public List<AuxiliaryTemplateDescriptor> getAllTemplates() {
    List<AuxiliaryTemplateDescriptor> recursiveDescriptors = ListSequence.fromList(new LinkedList<AuxiliaryTemplateDescriptor>());
    // Fills the list depth first: each subgroup's templates come first, in ordinal order, followed
    // by the group's own templates.
    collectTemplates(this, recursiveDescriptors);
    return recursiveDescriptors;
  }

  private void collectTemplates(NotificationGroup group, final List<AuxiliaryTemplateDescriptor> result) {
    Sequence.fromIterable((group.getSubgroups())).visitAll(new IVisitor<NotificationGroup>() {
      public void visit(NotificationGroup it) {
        collectTemplates(it, result);
      }
    });
    ListSequence.fromList(result).addSequence(ListSequence.fromList(group.getTemplates()));
  }

  protected String getL10n_title_id() {
    return myL10n_title_id;
  }

  public void setL10n_title_id(String value) {
    myL10n_title_id = value;
  }

  protected String getL10n_description_id() {
    return myL10n_description_id;
  }

  public void setL10n_description_id(String value) {
    myL10n_description_id = value;
  }

  public boolean getCustomizable() {
    return myCustomizable;
  }

  public void setCustomizable(boolean value) {
    myCustomizable = value;
  }

  public int getOrdinal() {
    return myOrdinal;
  }

  public void setOrdinal(int value) {
    myOrdinal = value;
  }
}
