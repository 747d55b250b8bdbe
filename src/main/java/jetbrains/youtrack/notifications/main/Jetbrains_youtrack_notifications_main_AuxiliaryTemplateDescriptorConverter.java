/*
 * Converts AuxiliaryTemplateDescriptor values to and from strings, using the file name as the key.
 * Parsing looks that name up among the templates held by the "templateComponentGroup" bean.
 */
package jetbrains.youtrack.notifications.main;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class Jetbrains_youtrack_notifications_main_AuxiliaryTemplateDescriptorConverter extends FixedClassConverter {
  public Jetbrains_youtrack_notifications_main_AuxiliaryTemplateDescriptorConverter() {
    super(AuxiliaryTemplateDescriptor.class);
  }

  public String toString(Object value) {
    return doToString((AuxiliaryTemplateDescriptor) value);
  }

  private String doToString(AuxiliaryTemplateDescriptor value) {
    return value.getFileName();
  }

  /**
   * Empty and null strings both yield null. Otherwise the first template whose file name equals
   * the string is returned. The result is null when the group has no template list or no name
   * matches. Only the group's own list from getTemplates is searched, not the templates of its
   * subgroups.
   */
  public Object fromString(String typeName, String valueAsString) {
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }
    if (valueAsString == null) {
      return null;
    }
    final String fileName = valueAsString;
    List<AuxiliaryTemplateDescriptor> templates = ((NotificationGroup) ServiceLocator.getBean("templateComponentGroup")).getTemplates();
    return (templates == null ? null : ListSequence.fromList(templates).findFirst(new IWhereFilter<AuxiliaryTemplateDescriptor>() {
      public boolean accept(AuxiliaryTemplateDescriptor it) {
        return it.getFileName().equals(fileName);
      }
    }));
  }
}
