/*
 * An IOException subtype raised when rendering a template runs past its time limit. Handlers that
 * catch IOException also catch it.
 */
package jetbrains.youtrack.notifications.main;

import java.io.IOException;

public class TemplateRenderTimedOutException extends IOException {
  public TemplateRenderTimedOutException(String s) {
    super(s);
  }

  public TemplateRenderTimedOutException(String s, Throwable throwable) {
    super(s, throwable);
  }

  public TemplateRenderTimedOutException(Throwable throwable) {
    super(throwable);
  }

  public TemplateRenderTimedOutException() {
    super();
  }
}
