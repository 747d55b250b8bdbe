// Stand-in for the host's localizer: reads the message bundles classpath*:messages/*.properties (with _<locale>
// variants) in the current user's locale, falls back to the server locale, and gives the key itself when missing.
package jetbrains.youtrack.api.l10n;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class YouTrackLocalizer implements Localizer {
  private static final Set<String> LANGUAGES = Set.of(Locale.getISOLanguages());
  private final LocalizationService localizationService;
  private List<String> baseNames;

  public YouTrackLocalizer(LocalizationService localizationService) {
    this.localizationService = localizationService;
  }

  public String localizedMsg(String key, Object... args) {
    return message(getLocale(), key, args);
  }

  public String localizedMsgInServerLocale(String key, Object... args) {
    return message(localizationService.getServerLocale(), key, args);
  }

  public String getDefaultMsg(String key, Object... args) {
    return localizedMsgInServerLocale(key, args);
  }

  /** The message is formatted with markers for the placeholders; the text between them is written escaped. */
  @SafeVarargs
  public final void localizedMsgForTemplateContent(String key, TBuilderContext builderContext, _FunctionTypes._void_P1_E0<TBuilderContext>... args) {
    Object[] markers = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      markers[i] = "\u0000" + i + "\u0000";
    }
    String[] parts = localizedMsg(key, markers).split("\u0000", -1);
    for (int i = 0; i < parts.length; i++) {
      if (i % 2 == 0) {
        builderContext.append(HtmlStringUtil.html(parts[i]));
      } else {
        args[Integer.parseInt(parts[i])].invoke(builderContext);
      }
    }
  }

  public Locale getLocale() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getLocale();
  }

  private String message(Locale locale, String key, Object[] args) {
    final Locale fallback = localizationService.getServerLocale();
    ResourceBundle.Control control = new ResourceBundle.Control() {
      @Override
      public List<String> getFormats(String baseName) {
        return FORMAT_PROPERTIES;
      }

      @Override
      public Locale getFallbackLocale(String baseName, Locale l) {
        return l.equals(fallback) ? null : fallback;
      }
    };
    for (String baseName : baseNames()) {
      ResourceBundle bundle = ResourceBundle.getBundle("messages/" + baseName, locale, getClass().getClassLoader(), control);
      if (bundle.containsKey(key)) {
        String pattern = bundle.getString(key);
        return args == null || args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
      }
    }
    return key;
  }

  /** Bundle names: the file names under messages/ less their locale suffix. */
  private synchronized List<String> baseNames() {
    if (baseNames == null) {
      try {
        Resource[] files = new PathMatchingResourcePatternResolver(getClass().getClassLoader()).getResources("classpath*:messages/*.properties");
        Set<String> names = new TreeSet<>();
        for (Resource file : files) {
          String name = file.getFilename().substring(0, file.getFilename().length() - ".properties".length());
          String[] parts = name.split("_");
          int end = parts.length;
          while (end > 1 && (LANGUAGES.contains(parts[end - 1]) || parts[end - 1].matches("[A-Z]{2}|[0-9]{3}"))) {
            end--;
          }
          names.add(String.join("_", Arrays.asList(parts).subList(0, end)));
        }
        baseNames = names.stream().collect(Collectors.toList());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return baseNames;
  }
}
