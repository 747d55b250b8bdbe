// Stand-in for the host's localisation runtime: looks up messages of the message bundles by key.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

public interface Localizer {
  /** The message in the current user's locale, its {0} placeholders filled from args; the key itself when missing. */
  String localizedMsg(String key, Object... args);

  /** The message in the server's locale. */
  String getDefaultMsg(String key, Object... args);

  /** The current user's locale. */
  Locale getLocale();
}
