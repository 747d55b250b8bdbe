// Stand-in for the host's URL builder: page, resource and file URLs under the server's base URL (setting
// host.baseUrl): <base>/<Page>[/<id>][?name=value&...], <base>/_classpath/<path>, <base>/_persistent/<name>?file=<id>.
package webr.framework.url;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

public class UrlUtil {
  public static String getBaseUrl() {
    return System.getProperty("host.baseUrl", "http://localhost:8080").replaceAll("/+$", "");
  }

  /** The base URL's path: "" or "/context". */
  public static String getContextPath() {
    String path = URI.create(getBaseUrl()).getPath();
    return path == null ? "" : path;
  }

  /** The parameter named idName becomes the path segment after the page; the others form the query. */
  public static String getHtmlTemplateUri(String templateName, String idName, QueryParameter... parameters) {
    StringBuilder path = new StringBuilder(getBaseUrl()).append('/').append(templateName);
    StringBuilder query = new StringBuilder();
    for (QueryParameter p : parameters) {
      if (p.getValue() == null) {
        continue;
      }
      if (p.getName().equals(idName)) {
        path.append('/').append(encode(p.getValue()).replace("+", "%20"));
      } else {
        query.append(query.length() == 0 ? '?' : '&').append(encode(p.getName())).append('=').append(encode(p.getValue()));
      }
    }
    return path.append(query).toString();
  }

  public static String getClasspathResourceUri(String path, boolean absolute) {
    return (absolute ? getBaseUrl() : getContextPath()) + "/_classpath/" + path;
  }

  /** fileName defaults to the file entity's name, mimeType is added as the type parameter when given. */
  public static String getPersistentFileUrl(Entity file, String fileName, String mimeType, boolean absolute) {
    String name = fileName != null ? fileName : String.valueOf(file.getProperty("name"));
    return (absolute ? getBaseUrl() : getContextPath()) + "/_persistent/" + encode(name).replace("+", "%20") +
        "?file=" + file.toIdString() + (mimeType == null ? "" : "&type=" + encode(mimeType));
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
