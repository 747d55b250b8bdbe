/*
 * Creates ReleaseNotesContent components, either standalone with the default template name or
 * attached to a parent under the given name with its parameters.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReleaseNotesContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ReleaseNotesContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> params) {
    return new ReleaseNotesContent_HtmlTemplateComponent(parentTemplateComponent, refName, params);
  }
}
