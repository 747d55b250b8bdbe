package jetbrains.youtrack.notifications.controller;

import freemarker.cache.TemplateLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class LocalizedPredefinedTemplateLoader implements TemplateLoader, ContentLoader {
  private static final String TEMPLATES_PATTERN = "translations/%s/notification_templates/*.ftl";
  private static final String TEMPLATES_DIR_PATTERN = "%s/%s/notification_templates";
  private static final String FILE_NAME_PATTERN = ".*\\.ftl";
  protected static Log log = LogFactory.getLog(LocalizedPredefinedTemplateLoader.class);
  /**
   * Maps a bare file name such as "x.ftl" to its resource.
   */
  private Map<String, Resource> resourcesMap = MapSequence.fromMap(new HashMap<String, Resource>());

  public LocalizedPredefinedTemplateLoader() {
    // Uses the library default locale when none is given.
    this(LocaleUtil.DEFAULT_LOCALE);
  }

  public LocalizedPredefinedTemplateLoader(Locale locale) {
    try {
      String customTranslationsLocation = System.getProperty("jetbrains.mps.webr.i18n.custom-translations");
      Iterable<? extends Resource> resources = null;
      if (customTranslationsLocation != null && customTranslationsLocation.length() > 0) {
        // Compiled once and shared by the filter below.
        final Pattern pattern = Pattern.compile(FILE_NAME_PATTERN);
        // For location "custom" and locale de_DE, this gives
        // "custom/de_DE/notification_templates".
        File templatesDir = new File(String.format(TEMPLATES_DIR_PATTERN, customTranslationsLocation, locale.toString()));
        Iterable<File> templatesFiles = Sequence.fromArray(templatesDir.listFiles(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return pattern.matcher(name).matches();
          }
        }));
        // A custom directory without .ftl files falls back to the classpath rather than leaving
        // this locale with no templates.
        if (Sequence.fromIterable(templatesFiles).isNotEmpty()) {
          resources = Sequence.fromIterable(templatesFiles).select(new ISelector<File, FileSystemResource>() {
            public FileSystemResource select(File it) {
              return new FileSystemResource(it);
            }
          });
        }
      }
      if (resources == null) {
        String resourcesPattern = String.format(TEMPLATES_PATTERN, locale.toString());
        resources = Sequence.fromArray(ServiceLocator.getResources(resourcesPattern));
      }
      fillResourcesMap(resources);
    } catch (IOException ioe) {
      if (log.isErrorEnabled()) {
        log.error("Could not get resources for " + locale + " locale", ioe);
      }
    }
  }

  private void fillResourcesMap(Iterable<? extends Resource> resources) {
    Sequence.fromIterable(resources).visitAll(new IVisitor<Resource>() {
      public void visit(Resource resource) {
        // Keys are file names only, so when two resources share a name, the later one replaces the
        // earlier.
        MapSequence.fromMap(resourcesMap).put(resource.getFilename(), resource);
      }
    });
  }

  @Override
  public Object findTemplateSource(String name) throws IOException {
    // The Resource itself serves as the template source object.
    return MapSequence.fromMap(resourcesMap).get(name);
  }

  @Override
  public long getLastModified(Object templateSource) {
    try {
      return ((Resource) templateSource).lastModified();
    } catch (IOException ioe) {
      // Returns -1, which FreeMarker treats as an unknown modification time.
      return -1L;
    }
  }

  @Override
  public Reader getReader(Object templateSource, String encoding) throws IOException {
    // Opens a new stream for each call, decoded with the requested encoding.
    return new InputStreamReader(((Resource) templateSource).getInputStream(), encoding);
  }

  @Override
  public void closeTemplateSource(Object templateSource) throws IOException {
//    nop
  }

  @Override
  public String loadContent(String name, String encoding) throws IOException {
    Resource resource = MapSequence.fromMap(resourcesMap).get(name);
    if (resource == null) {
      return null;
    }

    // try-with-resources closes the stream whether or not reading succeeds.
    try (InputStream in = resource.getInputStream()) {
      return IOUtils.toString(in, encoding);
    }
  }
}
