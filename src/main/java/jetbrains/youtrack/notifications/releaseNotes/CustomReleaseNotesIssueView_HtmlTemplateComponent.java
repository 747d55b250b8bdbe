/*
 * Renders a single issue as an HTML fragment by processing a FreeMarker template. onEnter fills in
 * default flags and creates the data map. renderTemplate is then called with a builder context; it
 * skips draft issues and appends the string produced by render. render copies the issue and flags
 * into that map, wraps it for FreeMarker and processes release_notes_issue_view.ftl. render relies
 * on the map that onEnter creates, so onEnter has to run first.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import freemarker.template.DefaultObjectWrapper;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.ContextualTemplateRenderer;
import jetbrains.youtrack.notifications.model.NullSafeRootSimpleHash;
import jetbrains.youtrack.notifications.model.WikiDirectiveModel;

import webr.framework.textBuilder.TBuilderContext;

public class CustomReleaseNotesIssueView_HtmlTemplateComponent extends TemplateComponent {
  private ContextualTemplateRenderer renderer;
  private Map<String, Object> data;

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(
      TemplateComponent parentTemplateComponent,
      String templateName,
      Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(
      TemplateComponent parentTemplateComponent,
      String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(
      TemplateActionController templateActionController,
      String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(
      TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent,
      String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With only parameters given, there is no controller or parent, and the template name is fixed
   * to "CustomReleaseNotesIssueView".
   */
  public CustomReleaseNotesIssueView_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomReleaseNotesIssueView", templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent() {
    super(null, null, "CustomReleaseNotesIssueView");
  }

  @Override
  protected void onEnter() {
    // Defaults make sure that render always receives explicit Booleans. For example, parameters
    // holding only "issue" reach the template as showDescription=false and showComments=false.
    if (this.getTemplateParameters().get("showDescription") == null) {
      this.getTemplateParameters().put("showDescription", false);
    }
    if (this.getTemplateParameters().get("showComments") == null) {
      this.getTemplateParameters().put("showComments", false);
    }
    renderer = new ContextualTemplateRenderer();
    data = MapSequence.fromMap(new HashMap<>());
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The issue entity is read from the current component's parameters and wrapped as the
    // persistent "Issue" class, so that its isDraft check can be called.
    IssueImpl issue = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"));
    if (!(issue.isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      // The current component is cast to this class to reach the private render, which reads that
      // component's own parameters.
      builderContext.append(((CustomReleaseNotesIssueView_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).render());
    }
  }


  private String render() {
    try {
      // The same map is reused across calls, and each call overwrites these keys with the current
      // parameter values.
      MapSequence.fromMap(data).put("issue", ((Entity) getTemplateParameters().get("issue")));
      MapSequence.fromMap(data).put("showDescription", ((Boolean) getTemplateParameters().get("showDescription")));
      MapSequence.fromMap(data).put("showComments", ((Boolean) getTemplateParameters().get("showComments")));
      // The template gets a wiki model built from the same issue entity, under the key "wiki".
      MapSequence.fromMap(data).put("wiki", new WikiDirectiveModel(((Entity) getTemplateParameters().get("issue"))));

      StringWriter output = new StringWriter();
      // The map is exposed to the template through the shared FreeMarker object wrapper bean.
      NullSafeRootSimpleHash root = new NullSafeRootSimpleHash(data, (DefaultObjectWrapper) ServiceLocator.getBean("freemarkerObjectWrapper"));
      ReleaseNotesTemplateConfiguration templateConfiguration = (ReleaseNotesTemplateConfiguration) ServiceLocator.getBean("releaseNotesTemplateConfiguration");
      // The template is looked up by file name in the release-notes configuration bean, and its
      // output is written to the StringWriter.
      templateConfiguration.getTemplate("release_notes_issue_view.ftl").process(root, output);

      return output.toString();
    } catch (Exception e) {
      // Checked template and lookup failures are rethrown unchecked with the original cause.
      // Because of this, renderTemplate appends nothing when rendering fails.
      throw new RuntimeException(e);
    }

  }
}
