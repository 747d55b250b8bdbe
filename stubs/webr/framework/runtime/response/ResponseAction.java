// Stand-in for the host web layer's responses: what a request or event answers: a page to go to ("resource"), a
// message ("info", "error"), a script to run ("eval"), or the new HTML of an element ("refresh").
package webr.framework.runtime.response;

public class ResponseAction {
  private final String kind;
  private final String target;
  private final String text;

  /** target: the page address or element id, else null. */
  public ResponseAction(String kind, String target, String text) {
    this.kind = kind;
    this.target = target;
    this.text = text;
  }

  public String getKind() {
    return kind;
  }

  public String getTarget() {
    return target;
  }

  public String getText() {
    return text;
  }
}
