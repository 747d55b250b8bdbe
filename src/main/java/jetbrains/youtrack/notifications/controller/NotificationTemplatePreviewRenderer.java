/*
 * Compiles and renders template text passed in directly, so edits can be checked and previewed
 * without storing them. Each call builds a new project-based configuration whose first loader
 * serves the given text under a prefixed id. That text overrides a stored template with the same
 * id, while other templates still load through the project and shared loaders. Errors become
 * messages with newlines as <br/>, and the prefixed id is replaced by the caller's id so the
 * message names the template the user knows.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class NotificationTemplatePreviewRenderer {
  private static final String TEST_TEMPLATE_ID = "test_template.ftl";

  private static final String TEST_TEMPLATE_PREFIX = "test_template_";

  private ContextualTemplateRenderer renderer = new ContextualTemplateRenderer();


  /**
   * Rejects null, empty or whitespace-only text (for example "  " trims to "") with a localized
   * message, then only compiles the text under a fixed id; a syntax error surfaces as an
   * IOException and nothing is rendered.
   */
  public void verifyContent(Entity project, String content) throws IOException, IllegalArgumentException {
    if (content == null || (content.length() <= 0) || (!isNotEmpty(content == null ? null : content.trim()))) {
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
      throw new IllegalArgumentException(localizer.localizedMsg("NotificationRendererController.Can_t_load_empty_template"));
    }
    createTemplate(project, TEST_TEMPLATE_ID, content);
  }

  /**
   * Never throws for template problems: the cleaned error message becomes the returned text.
   */
  public String renderWithErrorProcessing(Entity project, String templateId, String content, Map data) {

    // For example, a.ftl is compiled as test_template_a.ftl, and any error text naming
    // test_template_a.ftl is rewritten to a.ftl.
    String testTemplateId = TEST_TEMPLATE_PREFIX + templateId;

    String out;
    try {
      Template testTemplate = createTemplate(project, testTemplateId, content);
      out = renderer.render(testTemplate, data);
    } catch (IOException ioe) {
      out = renderSyntaxException(ioe);
      out = out.replace(testTemplateId, templateId);
    } catch (TemplateException e) {
      out = renderTemplateException(e);
      out = out.replace(testTemplateId, templateId);
    }

    return out;
  }

  /**
   * Same flow as renderWithErrorProcessing, but failures are thrown as TemplatePreviewException
   * with code freemarker-syntax-error or freemarker-runtime-error and the cleaned message.
   */
  public String render(Entity project, String templateId, String content, Map data) throws TemplatePreviewException {
    String testTemplateId = TEST_TEMPLATE_PREFIX + templateId;
    try {
      Template testTemplate = createTemplate(project, testTemplateId, content);
      return renderer.render(testTemplate, data);
    } catch (IOException ioe) {
      String out = renderSyntaxException(ioe);
      out = out.replace(testTemplateId, templateId);
      throw new TemplatePreviewException("freemarker-syntax-error", out, ioe);
    } catch (TemplateException e) {
      String out = renderTemplateException(e);
      out = out.replace(testTemplateId, templateId);
      throw new TemplatePreviewException("freemarker-runtime-error", out, e);
    }
  }

  /**
   * Parse errors arrive here as IOException, since FreeMarker's ParseException is one.
   */
  private String renderSyntaxException(IOException ioeException) {
    return ioeException.getMessage().replace("\n", "<br/>");
  }

  /**
   * Puts the FTL instruction stack, when present and non-empty, after the message on a new <br/>
   * line; otherwise returns only the message.
   */
  private String renderTemplateException(TemplateException te) {
    String inst = te.getFTLInstructionStack();
    if (inst != null && (inst.length() > 0)) {
      StringBuilder sb = new StringBuilder(te.getMessage());
      sb.append("<br/>");
      sb.append(inst.replace("\n", "<br/>"));
      return sb.toString();
    }
    return te.getMessage();
  }


  /**
   * The configuration is built per call and never registered with the provider, so previews leave
   * the per-project configurations unchanged.
   */
  private Template createTemplate(Entity project, String templateId, String content) throws IOException {
    Configuration configuration = new ProjectBasedNotificationFreemarkerConfiguration(project, templateId, content);
    return configuration.getTemplate(templateId);
  }


  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
