// Stand-in for the host web layer's controllers: the action parameter taken from the address path.
package jetbrains.mps.webr.runtime.templateComponent;

public class IdParameter {
  private final String name;
  private final String value;

  public IdParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
