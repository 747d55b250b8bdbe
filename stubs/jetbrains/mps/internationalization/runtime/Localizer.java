// Stand-in for the host's localisation runtime: looks up messages of the message bundles by key.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import webr.framework.textBuilder.TBuilderContext;

public interface Localizer {
  /** The message in the current user's locale, its {0} placeholders filled from args; the key itself when missing. */
  String localizedMsg(String key, Object... args);

  /** The message in the server's locale. */
  String getDefaultMsg(String key, Object... args);

  /** Writes the message into the page, HTML-escaped; each {n} placeholder is written by the n-th closure. */
  void localizedMsgForTemplateContent(String key, TBuilderContext builderContext, _FunctionTypes._void_P1_E0<TBuilderContext>... args);

  /** The current user's locale. */
  Locale getLocale();
}
