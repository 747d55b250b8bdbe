// Stand-in for the host's event store start-up: tells whether the stored events were rebuilt (recovered) at this start.
package jetbrains.youtrack.event.refactoring;

public class EventRecoveryInit {
  private volatile boolean wasRecovered;

  public boolean getWasRecovered() {
    return wasRecovered;
  }

  public void setWasRecovered(boolean value) {
    wasRecovered = value;
  }
}
