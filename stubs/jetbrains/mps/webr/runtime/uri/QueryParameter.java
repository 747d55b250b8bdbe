// Stand-in for the host's web runtime: one URL parameter, its value as text through the type converter.
package jetbrains.mps.webr.runtime.uri;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class QueryParameter {
  private final String name;
  private final String value;

  public QueryParameter(String name, Object value, TypeConvertManager typeConvertManager) {
    this.name = name;
    this.value = typeConvertManager.toString(value);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
