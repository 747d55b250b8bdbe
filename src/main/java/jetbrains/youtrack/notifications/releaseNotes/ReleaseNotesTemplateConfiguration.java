/*
 * Freemarker configuration that loads release notes templates from the "/templates" folder
 * relative to this class, under the given display name.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import jetbrains.youtrack.notifications.controller.FreemarkerConfiguration;

public class ReleaseNotesTemplateConfiguration extends FreemarkerConfiguration {
  private static final String TEMPLATE_FOLDER = "/templates";

  public ReleaseNotesTemplateConfiguration(String displayName) {
    super(displayName);
    setClassForTemplateLoading(getClass(), TEMPLATE_FOLDER);
  }
}
