// Stand-in for the host web layer's script helper: escapes a text for use inside a quoted script string.
package jetbrains.mps.webr.javascript.runtime.escape;

public class JsStringUtil {
  public static String stringLiteral(String text) {
    return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        .replace("</", "<\\/");
  }
}
