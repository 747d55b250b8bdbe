/*
 * A FreeMarker template loader that asks a list of delegate loaders in order and answers with the
 * first match. The found source is wrapped together with the loader that produced it, so
 * timestamp, reader and close calls go back to that same delegate. loadContent follows the same
 * order but asks only delegates that also implement ContentLoader. setLoaders must run before any
 * lookup.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class CascadeTemplateLoader implements TemplateLoader, ContentLoader {
  private TemplateLoader loaders[];

  public CascadeTemplateLoader() {
  }

  public void setLoaders(Iterable<TemplateLoader> loaders) {
    // The order of the given iterable sets priority, so earlier loaders shadow later ones that
    // hold the same name.
    this.loaders = Sequence.fromIterable(loaders).<TemplateLoader>toGenericArray(TemplateLoader.class);
  }

  @Override
  public Object findTemplateSource(String name) throws IOException {
    for (int i = 0; i < loaders.length; i++) {
      TemplateLoader loader = loaders[i];
      Object source = loader.findTemplateSource(name);
      // A null result means this delegate lacks the name, and the search moves on to the next
      // loader.
      if (source != null) {
        return new CascadeTemplateLoader.Source(source, loader);
      }
    }
    // Returning null tells FreeMarker that the template does not exist in any delegate.
    return null;
  }

  @Override
  public long getLastModified(Object templateSource) {
    // The argument must be a Source returned by findTemplateSource; any other object fails the
    // cast.
    return ((CascadeTemplateLoader.Source) templateSource).getLastModified();
  }

  @Override
  public Reader getReader(Object templateSource, String encoding) throws IOException {
    return ((CascadeTemplateLoader.Source) templateSource).getReader(encoding);
  }

  @Override
  public void closeTemplateSource(Object templateSource) throws IOException {
    ((CascadeTemplateLoader.Source) templateSource).close();
  }

  @Override
  public String loadContent(String name, String encoding) throws IOException {
    // Delegates that are not ContentLoaders are passed over, even if they could find the template.
    for (int i = 0; i < loaders.length; i++) {
      TemplateLoader loader = loaders[i];
      if (loader instanceof ContentLoader) {
        ContentLoader contentloader = (ContentLoader) loaders[i];
        String content = contentloader.loadContent(name, encoding);
        if (content != null) {
          return content;
        }
      }
    }
    return null;
  }

  /**
   * Pairs a delegate's own source object with the delegate that produced it.
   */
  private static class Source {
    private Object source;
    private TemplateLoader loader;

    private Source(Object source, TemplateLoader loader) {
      this.source = source;
      this.loader = loader;
    }

    public long getLastModified() {
      return loader.getLastModified(source);
    }

    public Reader getReader(String encoding) throws IOException {
      return loader.getReader(source, encoding);
    }

    public void close() throws IOException {
      loader.closeTemplateSource(source);
    }

    /**
     * Two sources are equal only when they come from an equal delegate and hold an equal inner
     * source.
     */
    public boolean equals(Object obj) {
      if (obj instanceof CascadeTemplateLoader.Source) {
        CascadeTemplateLoader.Source us = (CascadeTemplateLoader.Source) obj;
        return us.loader.equals(loader) && us.source.equals(source);
      }
      return false;
    }

    public int hashCode() {
      return loader.hashCode() * 31 + source.hashCode();
    }
  }
}
