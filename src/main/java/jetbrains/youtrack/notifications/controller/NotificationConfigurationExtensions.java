/*
 * Holds a list of configuration extensions, stored and returned exactly as set with no copy or
 * default, so it stays null until set.
 */
package jetbrains.youtrack.notifications.controller;

import java.util.List;

// list of configuration extensions
public class NotificationConfigurationExtensions {
  private List<NotificationConfigurationExtension> myExtensions;

  public List<NotificationConfigurationExtension> getExtensions() {
    return myExtensions;
  }

  public void setExtensions(List<NotificationConfigurationExtension> list) {
    myExtensions = list;
  }
}
