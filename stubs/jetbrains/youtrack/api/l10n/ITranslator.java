// Stand-in for the host's localisation API: a part of the server that follows a change of the server locale.
package jetbrains.youtrack.api.l10n;

import java.util.Locale;

public interface ITranslator {
  void toLocale(Locale fromLocale, Locale locale);

  /** Translators run in ascending ordinal order. */
  int getOrdinal();
}
