/*
 * Unchecked preview failure that keeps a short error code apart from the rendered message, which
 * becomes the exception message.
 */
package jetbrains.youtrack.notifications.controller;

public class TemplatePreviewException extends RuntimeException {

  private String error;

  public TemplatePreviewException(String error, String renedered, Throwable cause) {
    super(renedered, cause);
    this.error = error;
  }

  public String getError() {
    return error;
  }
}
