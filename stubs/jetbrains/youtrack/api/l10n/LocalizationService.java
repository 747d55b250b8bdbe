// Stand-in for the host's localisation controller: holds the server locale and switches it by running the translators.
package jetbrains.youtrack.api.l10n;

import java.util.Comparator;
import java.util.Locale;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.ObjectProvider;

public class LocalizationService {
  private static final Log log = LogFactory.getLog(LocalizationService.class);
  private final ObjectProvider<ITranslator> translators;
  private volatile Locale serverLocale = LocaleUtil.DEFAULT_LOCALE;

  public LocalizationService(ObjectProvider<ITranslator> translators) {
    this.translators = translators;
  }

  public Locale getServerLocale() {
    return serverLocale;
  }

  /** Runs every translator bean, in ordinal order, from the current server locale to the given one. */
  public void changeServerLocale(Locale locale) {
    Locale from = serverLocale;
    translators.stream().sorted(Comparator.comparingInt(ITranslator::getOrdinal)).forEach(t -> t.toLocale(from, locale));
    serverLocale = locale;
    setTranslationStatus("Server locale is " + locale + ".");
  }

  public void setTranslationStatus(String status) {
    log.info(status);
  }
}
