/*
 * Renders a stored template by id with a data model, using the configuration the injected provider
 * picks for the project: the default one when the project is null or has no entry. The provider
 * must be set before any render call. The render overloads catch every exception and return its
 * message as the output text, while tryToRender lets failures propagate.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.Nullable;

public class NotificationTemplateRenderer {
  private ContextualTemplateRenderer contextualRenderer = new ContextualTemplateRenderer();

  private NotificationFreemarkerConfigurationProvider myConfigurationProvider;

  public String render(Map data, String templateId) {
    return render(data, templateId, null);
  }

  public String render(Map data, String templateId, Entity project) {
    String processed;
    try {
      processed = tryToRender(data, templateId, project);
    } catch (Exception e) {
      // Any failure, including a template id that no loader finds, becomes the exception's message
      // in place of rendered text.
      processed = e.getMessage();
    }
    return processed;
  }

  public String tryToRender(Map data, String templateId) throws TemplateException, IOException, IllegalAccessException {
    return tryToRender(data, templateId, null);
  }

  public String tryToRender(Map data, String templateId, @Nullable Entity project) throws TemplateException, IOException, IllegalAccessException {
    Configuration configuration = getConfigurationProvider().getConfiguration(project);
    // The id is resolved through the configuration's loader chain; an id that no loader finds
    // raises an IOException.
    Template template = configuration.getTemplate(templateId);

    return contextualRenderer.render(template, data);
  }

  private NotificationFreemarkerConfigurationProvider getConfigurationProvider() {
    return this.myConfigurationProvider;
  }

  public void setConfigurationProvider(NotificationFreemarkerConfigurationProvider configurationProvider) {
    this.myConfigurationProvider = configurationProvider;
  }
}
