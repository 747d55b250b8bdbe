/*
 * Pairs an issue entity, wrapped in a new IssueEntityAdapter, with the role string passed in. Both
 * values are set once by the constructor through private setters and are only read afterwards.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.exodus.entitystore.Entity;

@Deprecated
public class DeprecatedLinkAdapter {
  private IssueAdapter myTo;
  private String myCapitalizedRole;

  @Deprecated
  public DeprecatedLinkAdapter(Entity issue, String role) {
    setTo(new IssueEntityAdapter(issue));
    setCapitalizedRole(role);
  }

  public IssueAdapter getTo() {
    return myTo;
  }

  private void setTo(IssueAdapter value) {
    myTo = value;
  }

  public String getCapitalizedRole() {
    return myCapitalizedRole;
  }

  private void setCapitalizedRole(String value) {
    myCapitalizedRole = value;
  }
}
