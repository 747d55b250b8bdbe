// Stand-in for the host's custom fields (legacy persistent class "AbstractCustomFieldPrototype"): a field prototype
// with a "name" (also its id) and a "typeName".
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.customfields.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

public class AbstractCustomFieldPrototypeImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("AbstractCustomFieldPrototype", this);
  }

  /** The "CustomFieldPrototype" with this id, or null. */
  public static Entity findById(String id) {
    return DnqUtils.getTransientStore().getAll("CustomFieldPrototype").stream()
        .filter(p -> id != null && id.equals(p.getProperty("name"))).findFirst().orElse(null);
  }

  /** The name under which issues keep the field's values. */
  public String getId(Entity prototype) {
    return (String) prototype.getProperty("name");
  }

  public String getNamePresentation(Entity prototype) {
    return (String) prototype.getProperty("name");
  }

  public CustomFieldType getType(Entity prototype) {
    return CustomFieldType.forName((String) prototype.getProperty("typeName"));
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    return getType(prototype).getValues(issue, prototype);
  }

  public FieldValueRenderer getValueRenderer(String emptyText, Entity prototype) {
    return CustomFieldType.renderer(emptyText);
  }
}
