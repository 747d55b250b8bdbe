/*
 * Builds release-notes issue view components, either with the default template name or with a
 * given parent, name and parameters.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomReleaseNotesIssueView_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new CustomReleaseNotesIssueView_HtmlTemplateComponent();
  }


  /**
   * Passes parent, name and params unchanged to the constructor, which leaves the action
   * controller null.
   */
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CustomReleaseNotesIssueView_HtmlTemplateComponent(parent, name, params);
  }

}
