/*
 * Enumerates the three notification parts, each with a template-id suffix, and tests whether a
 * notification case has any part whose template id is in a set of customized ids.
 */
package jetbrains.youtrack.notifications.controller;

import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.notifications.main.NotificationCase;

public enum NotificationComponentType {
  EMAIL_SUBJECT("_subject"),
  EMAIL_BODY("_email"),
  JABBER_BODY("_jabber");

  private String suffix;

  NotificationComponentType(String suffix) {
    this.suffix = suffix;
  }

  public String suffix() {
    return this.suffix;
  }

  /**
   * Returns true at the first part whose id, built by the case, is in the set; an empty set gives
   * false.
   */
  public static boolean is(Set<String> customized, NotificationCase nCase) {
    for (NotificationComponentType type : values()) {
      if (SetSequence.fromSet(customized).contains(nCase.getTemplateId(type))) {
        return true;
      }
    }
    return false;
  }
}
