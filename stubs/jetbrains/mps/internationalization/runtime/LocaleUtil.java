// Stand-in for the host's localisation runtime: the server's default locale (setting host.locale, a language tag).
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

public class LocaleUtil {
  public static final Locale DEFAULT_LOCALE = Locale.forLanguageTag(System.getProperty("host.locale", "en-US"));
}
