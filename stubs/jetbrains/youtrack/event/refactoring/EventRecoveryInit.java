// Stand-in for the host's event store start-up: tells whether the stored events were rebuilt (recovered) at this
// start; the in-memory store starts empty and never rebuilds them.
package jetbrains.youtrack.event.refactoring;

public class EventRecoveryInit {
  public boolean getWasRecovered() {
    return false;
  }
}
