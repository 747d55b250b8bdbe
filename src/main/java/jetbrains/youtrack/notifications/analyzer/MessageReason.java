/*
 * Holds one message text, set by the constructor and returned unchanged by the getter.
 */
package jetbrains.youtrack.notifications.analyzer;

public class MessageReason {
  private String message;

  public MessageReason(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
