// Stand-in for the host's event adapters: a plain (non-entity) custom field value: the field's prototype as value, the raw value beside it.
package jetbrains.youtrack.event.adapter;

public class NamedComparableValue<T> extends NamedValue<T> {
  private final Comparable<?> rawValue;

  public NamedComparableValue(String name, T value, Comparable<?> rawValue) {
    super(name, value);
    this.rawValue = rawValue;
  }

  public Comparable<?> getRawValue() {
    return rawValue;
  }
}
