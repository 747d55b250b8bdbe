// Stand-in for the host's custom fields (legacy persistent class "CustomFieldPrototype"): a field's value on an issue.
package jetbrains.charisma.persistence.customfields;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("CustomFieldPrototype", this);
  }

  public Object getValue(Entity issue, Entity prototype) {
    return getType(prototype).getValue(issue, prototype);
  }

  public String getTypeName(Entity prototype) {
    return (String) prototype.getProperty("typeName");
  }
}
