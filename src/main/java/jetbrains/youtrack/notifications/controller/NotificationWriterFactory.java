/*
 * Abstracts how a StringWriter is created, so implementations supply their own.
 */
package jetbrains.youtrack.notifications.controller;

import java.io.StringWriter;

public interface NotificationWriterFactory {
  StringWriter createWriter();
}
