// Stand-in for the host web layer's inputs: the value an input shows unless the request posts another.
package jetbrains.mps.webr.runtime.templateComponent;

public class InputValue {
  private final Object value;

  public InputValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
