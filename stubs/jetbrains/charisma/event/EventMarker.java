// Stand-in for the host's issue events: a marker stored with events made in a special way (silent or system apply).
package jetbrains.charisma.event;

public class EventMarker {
  private final byte id;

  public EventMarker(byte id) {
    this.id = id;
  }

  public byte getId() {
    return id;
  }
}
