// Stand-in for the host's web runtime: converts the values of one class to and from their text in URLs.
package jetbrains.mps.webr.runtime.converter;

public abstract class FixedClassConverter {
  private final Class<?> valueClass;

  public FixedClassConverter(Class<?> valueClass) {
    this.valueClass = valueClass;
  }

  public Class<?> getValueClass() {
    return valueClass;
  }

  public abstract String toString(Object value);

  public abstract Object fromString(String typeName, String valueAsString);
}
