// Stand-in for the host's predefined custom fields: the issue state field and the state names it knows.
package jetbrains.charisma.customfields.predefined;

import jetbrains.charisma.plugins.SuppliedField;

public class IssueStateSuppliedField extends SuppliedField {
  public IssueStateSuppliedField() {
    super("State", "state[1]");
  }

  public enum States {
    FIXED("Fixed");

    private final String presentation;

    States(String presentation) {
      this.presentation = presentation;
    }

    public String presentation() {
      return presentation;
    }
  }
}
