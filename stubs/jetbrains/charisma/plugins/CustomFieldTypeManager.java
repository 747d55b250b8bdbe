// Stand-in for the host's custom field types: the registry of field types by type name.
package jetbrains.charisma.plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomFieldTypeManager {
  public static class CustomFieldType {
    private final String name;

    public CustomFieldType(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  private final Map<String, CustomFieldType> types = new ConcurrentHashMap<>();

  /** The type with this name, registered on first use. */
  public CustomFieldType getType(String typeName) {
    return types.computeIfAbsent(typeName, CustomFieldType::new);
  }
}
