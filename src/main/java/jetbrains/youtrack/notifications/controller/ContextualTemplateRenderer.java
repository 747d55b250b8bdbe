/*
 * Renders a FreeMarker template against a data map into a writer from the notification writer
 * factory, then returns its text. The current HTTP request is detached and a builder thread
 * context is opened before processing. Both are restored in finally, even when rendering throws.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Template;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.model.NullSafeRootSimpleHash;

import org.jetbrains.annotations.NotNull;

import webr.framework.controller.BaseApplication;

public class ContextualTemplateRenderer {
  public String render(@NotNull Template template, Map data) throws TemplateException, IOException {
    StringWriter output = ((NotificationWriterFactory) ServiceLocator.getBean("notificationWriterFactory")).createWriter();
    HttpServletRequest request = BaseApplication.getRequest();
    // Clears the request during rendering, and the finally block puts it back.
    if (request != null) {
      BaseApplication.setRequest(null);
    }
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      // Wraps the data in NullSafeRootSimpleHash using the template's own object wrapper.
      NullSafeRootSimpleHash model = new NullSafeRootSimpleHash(data, template.getConfiguration().getObjectWrapper());
      template.createProcessingEnvironment(model, null);

      template.process(model, output);
    } finally {
      // Runs even on failure, so the builder context never leaks into the thread's next task.
      BuilderThreadContext.close();
      if (request != null) {
        BaseApplication.setRequest(request);
      }
    }
    return output.toString();
  }

  /**
   * A fixed argument map that sets single_line to TRUE.
   */
  private static Map<String, TemplateBooleanModel> SINGLE_LINE_ARGS = MapSequence.<String, TemplateBooleanModel>fromMap(new HashMap<String, TemplateBooleanModel>());

  static {
    MapSequence.fromMap(SINGLE_LINE_ARGS).put("single_line", TemplateBooleanModel.TRUE);
  }
}
