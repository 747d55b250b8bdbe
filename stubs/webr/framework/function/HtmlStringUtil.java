// Stand-in for the host web layer's HTML text helper: escapes values written into HTML text and attributes.
package webr.framework.function;

public class HtmlStringUtil {
  /** Null gives an empty text. */
  public static String html(String text) {
    if (text == null) {
      return "";
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  public static String html(int value) {
    return String.valueOf(value);
  }
}
