// Stand-in for the host's custom field types: a type by name ("enum[1]", "state[1]", "user[1]", "enum[*]" for several
// values, else a simple type such as "string", "integer", "date" or "text"), where an issue keeps its values and how
// they read as text. An issue keeps a field's values under the field's id (its prototype's name).
package jetbrains.charisma.customfields;

import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

public abstract class CustomFieldType {
  private final String name;

  protected CustomFieldType(String name) {
    this.name = name;
  }

  public static CustomFieldType forName(String typeName) {
    return BundleCustomFieldType.isBundle(typeName) ? new BundleCustomFieldType(typeName) : new SimpleCustomFieldType(typeName);
  }

  public String getName() {
    return name;
  }

  public boolean isMultiValue() {
    return name.endsWith("[*]");
  }

  public abstract List<Object> getValues(Entity issue, Entity prototype);

  /** The list of values for a multi-value type, else the value or null. */
  public Object getValue(Entity issue, Entity prototype) {
    List<Object> values = getValues(issue, prototype);
    return isMultiValue() ? values : values.isEmpty() ? null : values.get(0);
  }

  /** Entities read as their user name or "name", a list as its values joined by ", ", nothing as emptyText. */
  public static FieldValueRenderer renderer(String emptyText) {
    return value -> {
      List<String> texts = new ArrayList<>();
      if (value instanceof Iterable<?>) {
        ((Iterable<?>) value).forEach(v -> texts.add(text(v)));
      } else if (value != null) {
        texts.add(text(value));
      }
      return texts.isEmpty() ? emptyText : String.join(", ", texts);
    };
  }

  private static String text(Object value) {
    if (!(value instanceof Entity)) {
      return String.valueOf(value);
    }
    Entity e = (Entity) value;
    return "User".equals(e.getType()) ? new UserImpl().getVisibleName(e) : (String) e.getProperty("name");
  }
}
