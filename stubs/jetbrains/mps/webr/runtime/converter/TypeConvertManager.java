// Stand-in for the host's web runtime: converts values to and from URL text: strings, numbers and booleans as
// themselves, entities by id, and the classes of the converter beans through those converters.
package jetbrains.mps.webr.runtime.converter;

import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import kotlinx.dnq.XdEntity;

/**
 * toString tries entity ids first, then the converters in list order, where the first matching
 * class wins; fromString matches converters by exact class name before the null check, and throws
 * on other unknown types.
 */
public class TypeConvertManager {
  private final List<FixedClassConverter> converters;

  public TypeConvertManager(List<FixedClassConverter> converters) {
    this.converters = converters;
  }

  public String toString(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof XdEntity) {
      value = ((XdEntity) value).getEntity();
    }
    if (value instanceof Entity) {
      return ((Entity) value).toIdString();
    }
    for (FixedClassConverter converter : converters) {
      if (converter.getValueClass().isInstance(value)) {
        return converter.toString(value);
      }
    }
    return String.valueOf(value);
  }

  public Object fromString(String valueAsString, String typeName) {
    for (FixedClassConverter converter : converters) {
      if (converter.getValueClass().getName().equals(typeName)) {
        return converter.fromString(typeName, valueAsString);
      }
    }
    if (valueAsString == null) {
      return null;
    }
    switch (typeName) {
      case "java.lang.String":
        return valueAsString;
      case "java.lang.Integer":
      case "int":
        return Integer.valueOf(valueAsString);
      case "java.lang.Long":
      case "long":
        return Long.valueOf(valueAsString);
      case "java.lang.Boolean":
      case "boolean":
        return Boolean.valueOf(valueAsString);
      case "jetbrains.exodus.entitystore.Entity":
        return DnqUtils.getTransientStore().getEntity(valueAsString);
      default:
        throw new IllegalArgumentException("No converter for " + typeName);
    }
  }
}
