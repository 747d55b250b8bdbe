// Stand-in for the host's custom field types: a field whose values are bundle elements linked from the issue
// ("EnumBundleElement" or "StateBundleElement" entities with a "name", or users).
package jetbrains.charisma.customfields.complex.common;

import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.customfields.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class BundleCustomFieldType extends CustomFieldType {
  public BundleCustomFieldType(String name) {
    super(name);
  }

  public static boolean isBundle(String typeName) {
    return typeName.startsWith("enum[") || typeName.startsWith("state[") || typeName.startsWith("user[");
  }

  /** The entity type of the elements. */
  public String getElementType() {
    return getName().startsWith("enum") ? "EnumBundleElement" : getName().startsWith("state") ? "StateBundleElement" : "User";
  }

  @Override
  public List<Object> getValues(Entity issue, Entity prototype) {
    return new ArrayList<>(issue.getLinks((String) prototype.getProperty("name")));
  }
}
