/*
 * When the locale is switched, reports a status message and moves the default notification
 * template configuration to the new locale. fromLocale is not used, and the ordinal 50 places this
 * step among the other translators.
 */
package jetbrains.youtrack.notifications.main;

import java.util.Locale;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.l10n.ITranslator;
import jetbrains.youtrack.api.l10n.LocalizationService;
import jetbrains.youtrack.notifications.controller.FreemarkerConfiguration;

public class NotificationTemplateTranslator implements ITranslator {
  public void toLocale(Locale fromLocale, Locale locale) {
    ((LocalizationService) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing notification templates.");
    ((FreemarkerConfiguration) ServiceLocator.getBean("defaultNotificationTemplateConfiguration")).setLocale(locale);
  }

  public int getOrdinal() {
    return 50;
  }
}
