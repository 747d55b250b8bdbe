// Stand-in for the host's custom field types: a field whose value is an issue property ("text" values: a string blob).
package jetbrains.charisma.customfields;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;

public class SimpleCustomFieldType extends CustomFieldType {
  public SimpleCustomFieldType(String name) {
    super(name);
  }

  @Override
  public List<Object> getValues(Entity issue, Entity prototype) {
    String id = (String) prototype.getProperty("name");
    Object value = "text".equals(getName()) ? issue.getBlobString(id) : issue.getProperty(id);
    List<Object> values = new ArrayList<>();
    if (value != null) {
      values.add(value);
    }
    return values;
  }
}
