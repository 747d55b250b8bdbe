// Stand-in for the host's mail builder: builds a MIME message (subject, from, to, headers, text and/or HTML) and sends it through a mailing service.
package jetbrains.charisma.notifications.mail;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import jetbrains.youtrack.api.notifications.MailingService;
import jetbrains.youtrack.api.notifications.SendListener;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailMessageBuilder {
  private final SendListener listener;
  private MailingService service;
  private String subject;
  private InternetAddress from;
  private final List<InternetAddress> to = new ArrayList<>();
  private final Map<String, String> headers = new LinkedHashMap<>();
  private String text;
  private String html;

  public MailMessageBuilder(SendListener listener) {
    this.listener = listener;
  }

  public void setService(MailingService service) {
    this.service = service;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setFrom(String address, String personal) throws UnsupportedEncodingException {
    from = new InternetAddress(address, personal, "UTF-8");
  }

  public void addTo(String address, String personal) throws UnsupportedEncodingException {
    to.add(new InternetAddress(address, personal, "UTF-8"));
  }

  /** A null value adds no header. */
  public void addCustomHeader(String name, String value) {
    if (value != null) {
      headers.put(name, value);
    }
  }

  public void addCustomHeaders(Map<String, String> values) {
    values.forEach(this::addCustomHeader);
  }

  /** The one part of the mail: HTML when html is true, else plain text. */
  public void setText(String text, boolean html) {
    this.text = html ? null : text;
    this.html = html ? text : null;
  }

  /** Plain text and HTML as alternatives of one mail. */
  public void setText(String text, String html) {
    this.text = text;
    this.html = html;
  }

  public void send() throws MessagingException, UnsupportedEncodingException {
    MimeMessage message = service.createMimeMessage();
    MimeMessageHelper helper = new MimeMessageHelper(message, text != null && html != null, "UTF-8");
    helper.setSubject(subject);
    helper.setFrom(from);
    helper.setTo(to.toArray(new InternetAddress[0]));
    if (html == null) {
      helper.setText(text == null ? "" : text, false);
    } else if (text == null) {
      helper.setText(html, true);
    } else {
      helper.setText(text, html);
    }
    for (Map.Entry<String, String> header : headers.entrySet()) {
      message.setHeader(header.getKey(), MimeUtility.encodeText(header.getValue(), "UTF-8", null));
    }
    service.send(message, listener);
  }
}
