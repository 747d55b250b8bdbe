/*
 * Handles FreeMarker template errors by writing a short marker in place of the failed output
 * rather than rethrowing, so rendering goes on: "[removed]" when the cause is a removed entity,
 * "[error]" for anything else.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Writer;

import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;

public class NotificationExceptionHandler implements TemplateExceptionHandler {
  public void handleTemplateException(TemplateException te, Environment env, Writer out) throws TemplateException {
    try {
      Throwable cause = te.getCause();
      boolean removed = cause != null && ((cause instanceof EntityRemovedInDatabaseException) || (cause instanceof EntityRemovedException));
      out.append(removed ? "[removed]" : "[error]");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
