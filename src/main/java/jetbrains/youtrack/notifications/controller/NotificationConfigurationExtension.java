package jetbrains.youtrack.notifications.controller;

import freemarker.template.Configuration;

// most of all, used for registering classes/static models
// for templates
public interface NotificationConfigurationExtension {
  /**
   * Receives the shared configuration and changes it in place; nothing is returned.
   */
  void extend(Configuration cfg);
}
