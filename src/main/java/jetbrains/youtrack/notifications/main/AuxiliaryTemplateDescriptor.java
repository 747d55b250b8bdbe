/*
 * Describes one auxiliary notification template by its file name and records which notification
 * cases and which other templates use it. From these users it works out which template variables
 * are safe to reference. getAvailableVariables intersects the variable sets of all users, and
 * recurses through the using templates. When no user contributes a set, it falls back to the
 * digest issue case's variables.
 */
package jetbrains.youtrack.notifications.main;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.EventCategory;

public class AuxiliaryTemplateDescriptor {
  private List<NotificationCase> usedInCases;
  private List<AuxiliaryTemplateDescriptor> usedInTemplates;
  private String myFileName;
  private EventCategory myEventCategory;

  public AuxiliaryTemplateDescriptor() {
  }

  /**
   * Wraps the single case into a one-element list and leaves usedInTemplates null, so at first
   * only that case constrains the variables.
   */
  public AuxiliaryTemplateDescriptor(String fileName, NotificationCase nCase) {
    this.setFileName(fileName);
    this.setUsedInCases(Sequence.fromIterable(Sequence.<NotificationCase>singleton(nCase)).toListSequence());

  }

  /**
   * The id is the file name up to its first dot, so "digest.ftl" gives "digest". A name with no
   * dot makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
   */
  public String getId() {
    return this.getFileName().substring(0, this.getFileName().indexOf("."));
  }

  @Override
  public String toString() {
    return this.getFileName();
  }

  public void setUsedInCases(List<NotificationCase> nCases) {
    this.usedInCases = nCases;
  }

  public void setUsedInTemplates(List<AuxiliaryTemplateDescriptor> aTemplates) {
    this.usedInTemplates = aTemplates;
  }

  /**
   * The variables that every using template and every using case offers. If neither list is set,
   * or both are empty, the variables of the digest issue case are returned.
   */
  public Set<String> getAvailableVariables() {
    // The wrapper lets the anonymous visitors reassign the running result. Null means no set has
    // been seen yet, so the first user's set is taken directly and each later one is intersected
    // into a new HashSet. For example, a template offering {issue, to} and a case offering {issue,
    // from} leave {issue}.
    final Wrappers._T<Set<String>> result = new Wrappers._T<Set<String>>(null);
    if (usedInTemplates != null) {
      // Each using template computes its own set with this same method, so the variables narrow
      // through the whole chain of users.
      ListSequence.fromList(usedInTemplates).visitAll(new IVisitor<AuxiliaryTemplateDescriptor>() {
        public void visit(AuxiliaryTemplateDescriptor it) {
          if (result.value == null) {
            result.value = it.getAvailableVariables();
          } else {
            result.value = new HashSet<String>(SetSequence.<String>fromSet(result.value).intersect(SetSequence.<String>fromSet(it.getAvailableVariables())).toListSequence());
          }
        }
      });
    }
    if (usedInCases != null) {
      ListSequence.fromList(usedInCases).visitAll(new IVisitor<NotificationCase>() {
        public void visit(NotificationCase it) {
          if (result.value == null) {
            result.value = it.getAvailableVariables();
          } else {
            result.value = new HashSet<String>(SetSequence.<String>fromSet(result.value).intersect(SetSequence.<String>fromSet(it.getAvailableVariables())).toListSequence());
          }
        }
      });
    }
    // An empty intersection is still a non-null set, so it is returned as is and does not trigger
    // the digest fallback.
    return ((result.value != null ? result.value : ((NotificationCase) ServiceLocator.getBean("digestIssueNotificationCase"))
      .getAvailableVariables()));
  }

  public String getFileName() {
    return myFileName;
  }

  public void setFileName(String value) {
    myFileName = value;
  }

  public EventCategory getEventCategory() {
    return myEventCategory;
  }

  public void setEventCategory(EventCategory value) {
    myEventCategory = value;
  }
}
