// Stand-in for the host's web runtime: a word diff of two texts as HTML, removed words in <del>, added in <ins>.
package jetbrains.mps.webr.runtime.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringEscapeUtils;

public class DiffUtil {
  private static final Pattern TOKEN = Pattern.compile("\\s+|\\w+|[^\\w\\s]");

  /** Null texts count as empty; a null class or style leaves that attribute out. */
  public static String toHtmlDiff(String oldText, String newText, String insClass, String delClass, String eqClass,
                                  String insStyle, String delStyle, String eqStyle) {
    List<String> a = tokens(oldText);
    List<String> b = tokens(newText);
    int prefix = 0;
    while (prefix < a.size() && prefix < b.size() && a.get(prefix).equals(b.get(prefix))) {
      prefix++;
    }
    int suffix = 0;
    while (suffix < a.size() - prefix && suffix < b.size() - prefix && a.get(a.size() - 1 - suffix).equals(b.get(b.size() - 1 - suffix))) {
      suffix++;
    }
    int n = a.size() - prefix - suffix;
    int m = b.size() - prefix - suffix;
    // lcs[i][j]: length of the longest common subsequence of the middle parts from a[i] and b[j] on
    int[][] lcs = new int[n + 1][m + 1];
    for (int i = n - 1; i >= 0; i--) {
      for (int j = m - 1; j >= 0; j--) {
        lcs[i][j] = a.get(prefix + i).equals(b.get(prefix + j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
      }
    }
    StringBuilder out = new StringBuilder();
    StringBuilder eq = new StringBuilder(String.join("", a.subList(0, prefix)));
    StringBuilder del = new StringBuilder();
    StringBuilder ins = new StringBuilder();
    int i = 0;
    int j = 0;
    while (i < n || j < m) {
      if (i < n && j < m && a.get(prefix + i).equals(b.get(prefix + j))) {
        flushChange(out, del, ins, delClass, delStyle, insClass, insStyle);
        eq.append(a.get(prefix + i++));
        j++;
      } else {
        flush(out, eq, "span", eqClass, eqStyle);
        if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])) {
          del.append(a.get(prefix + i++));
        } else {
          ins.append(b.get(prefix + j++));
        }
      }
    }
    flushChange(out, del, ins, delClass, delStyle, insClass, insStyle);
    eq.append(String.join("", a.subList(a.size() - suffix, a.size())));
    flush(out, eq, "span", eqClass, eqStyle);
    return out.toString();
  }

  private static List<String> tokens(String text) {
    List<String> result = new ArrayList<>();
    Matcher m = TOKEN.matcher(text == null ? "" : text);
    while (m.find()) {
      result.add(m.group());
    }
    return result;
  }

  private static void flushChange(StringBuilder out, StringBuilder del, StringBuilder ins, String delClass, String delStyle, String insClass, String insStyle) {
    flush(out, del, "del", delClass, delStyle);
    flush(out, ins, "ins", insClass, insStyle);
  }

  /** Writes the collected text, in a tag when it is a change or has a class or style of its own, and empties it. */
  private static void flush(StringBuilder out, StringBuilder text, String tag, String cssClass, String style) {
    if (text.length() == 0) {
      return;
    }
    String html = StringEscapeUtils.escapeHtml4(text.toString());
    if (tag.equals("span") && cssClass == null && style == null) {
      out.append(html);
    } else {
      out.append('<').append(tag);
      if (cssClass != null) {
        out.append(" class=\"").append(StringEscapeUtils.escapeHtml4(cssClass)).append('"');
      }
      if (style != null) {
        out.append(" style=\"").append(StringEscapeUtils.escapeHtml4(style)).append('"');
      }
      out.append('>').append(html).append("</").append(tag).append('>');
    }
    text.setLength(0);
  }
}
