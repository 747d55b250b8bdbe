/*
 * Holds a custom field's display name as a fixed string, so callers can read it without going back
 * to the persistent prototype.
 */
package jetbrains.youtrack.notifications.accessData;

public class CustomFieldPrototypeAdapter {
  private String namePresentation;

  public CustomFieldPrototypeAdapter(String namePresentation) {
    this.namePresentation = namePresentation;
  }

  public String getNamePresentation() {
    return namePresentation;
  }
}
