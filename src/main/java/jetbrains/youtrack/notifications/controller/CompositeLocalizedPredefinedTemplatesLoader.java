/*
 * Sends each template call to a LocalizedPredefinedTemplateLoader for the current user's locale.
 * The locale is looked up again on every call. A loader is built the first time its locale is seen
 * and is then kept in a map for reuse.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CompositeLocalizedPredefinedTemplatesLoader implements TemplateLoader, ContentLoader {
  /**
   * Holds one loader per locale, and entries are never removed.
   */
  private Map<Locale, LocalizedPredefinedTemplateLoader> loaders = MapSequence.fromMap(new HashMap<Locale, LocalizedPredefinedTemplateLoader>());

  public CompositeLocalizedPredefinedTemplatesLoader() {
  }

  private LocalizedPredefinedTemplateLoader getLoader() {
    // The locale comes from the general profile of the current user.
    Locale locale = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getLocale();
    LocalizedPredefinedTemplateLoader loader = MapSequence.fromMap(loaders).get(locale);
    // A new loader scans template resources when it is built, so this cost is paid once per
    // locale.
    if (loader == null) {
      loader = new LocalizedPredefinedTemplateLoader(locale);
      MapSequence.fromMap(loaders).put(locale, loader);
    }
    return loader;
  }

  @Override
  public Object findTemplateSource(String name) throws IOException {
    return getLoader().findTemplateSource(name);
  }

  @Override
  public long getLastModified(Object templateSource) {
    return getLoader().getLastModified(templateSource);
  }

  @Override
  public Reader getReader(Object templateSource, String encoding) throws IOException {
    return getLoader().getReader(templateSource, encoding);
  }

  /**
   * Nothing to release, because the localized loader's sources need no closing.
   */
  @Override
  public void closeTemplateSource(Object templateSource) throws IOException {
//    nop
  }

  @Override
  public String loadContent(String name, String encoding) throws IOException {
    return getLoader().loadContent(name, encoding);
  }
}
