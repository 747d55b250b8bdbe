// Stand-in for the host's markup renderer: plain text to HTML (escaped, paragraphs and line breaks, links for
// URLs), with a few Markdown rules (**bold**, *italic*, `code`, [text](url)) when asked.
package jetbrains.youtrack.api.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.exodus.entitystore.Entity;
import org.apache.commons.lang3.StringEscapeUtils;
import webr.framework.url.UrlUtil;

public class MarkupRenderFactory {
  private static final Pattern URL = Pattern.compile("\\bhttps?://[^\\s<>\"]+[^\\s<>\".,;:!?)]");
  private static final Pattern MD_LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");

  public Builder createBuilder() {
    return new Builder();
  }

  public static class Builder {
    private boolean absoluteLinks;
    private boolean noJs;
    private boolean markdown;
    private Entity contextIssue;

    /** Site-relative link targets (starting with "/") get the server's base URL. */
    public Builder absoluteLinks() {
      absoluteLinks = true;
      return this;
    }

    /** Links to javascript: targets are left as text. */
    public Builder noJs() {
      noJs = true;
      return this;
    }

    public Builder markdown(boolean value) {
      markdown = value;
      return this;
    }

    /** The issue the text belongs to: link targets naming one of its attachments point to that file. */
    public Builder contextIssue(Entity issue) {
      contextIssue = issue;
      return this;
    }

    public String render(String text) {
      StringBuilder html = new StringBuilder();
      for (String paragraph : text.trim().split("\\r?\\n\\s*\\r?\\n")) {
        if (paragraph.isBlank()) {
          continue;
        }
        String[] lines = paragraph.split("\\r?\\n");
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
          body.append(i > 0 ? "<br/>\n" : "").append(line(lines[i]));
        }
        html.append("<p>").append(body).append("</p>\n");
      }
      return html.toString();
    }

    private String line(String raw) {
      StringBuilder out = new StringBuilder();
      Matcher m = (markdown ? MD_LINK : URL).matcher(raw);
      int last = 0;
      while (m.find()) {
        out.append(inline(raw.substring(last, m.start())));
        String target = markdown ? m.group(2) : m.group();
        String label = markdown ? inline(m.group(1)) : escape(m.group());
        out.append(link(target, label));
        last = m.end();
      }
      return out.append(inline(raw.substring(last))).toString();
    }

    private String link(String target, String label) {
      if (noJs && target.trim().toLowerCase().startsWith("javascript:")) {
        return label;
      }
      String href = absoluteLinks && target.startsWith("/") ? UrlUtil.getBaseUrl() + target : target;
      if (contextIssue != null) {
        for (Entity attachment : AssociationSemantics.getToMany(contextIssue, "attachments")) {
          if (target.equals(attachment.getProperty("name"))) {
            href = UrlUtil.getPersistentFileUrl(attachment, null, null, absoluteLinks);
          }
        }
      }
      return "<a href=\"" + escape(href) + "\">" + label + "</a>";
    }

    /** Escapes text; with markdown also applies the code, bold and italic rules, and links bare URLs. */
    private String inline(String raw) {
      if (!markdown) {
        return escape(raw);
      }
      String s = escape(raw);
      s = s.replaceAll("`([^`]+)`", "<code>$1</code>");
      s = s.replaceAll("\\*\\*([^*]+)\\*\\*", "<strong>$1</strong>");
      s = s.replaceAll("(?<![*\\w])\\*([^*\\s][^*]*)\\*", "<em>$1</em>");
      return URL.matcher(s).replaceAll(r -> Matcher.quoteReplacement(link(StringEscapeUtils.unescapeHtml4(r.group()), r.group())));
    }

    private static String escape(String s) {
      return StringEscapeUtils.escapeHtml4(s);
    }
  }
}
