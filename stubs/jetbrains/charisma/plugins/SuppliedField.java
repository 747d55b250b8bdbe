// Stand-in for the host's predefined custom fields: a field known by name and type ("State", "Type", "Assignee"),
// whose prototype is created on first use; it is also the field search queries name.
package jetbrains.charisma.plugins;

import java.util.Locale;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryEntityStore;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

public class SuppliedField implements IField {
  private final String name;
  private final String typeName;

  public SuppliedField(String name, String typeName) {
    this.name = name;
    this.typeName = typeName;
  }

  public String getFieldName(Locale locale) {
    return name;
  }

  /** The "CustomFieldPrototype" named like the field. */
  public Entity getPrototype() {
    MemoryEntityStore store = DnqUtils.getTransientStore();
    return store.transactional(() -> {
      for (Entity prototype : store.getAll("CustomFieldPrototype")) {
        if (name.equals(prototype.getProperty("name"))) {
          return prototype;
        }
      }
      Entity prototype = store.newEntity("CustomFieldPrototype");
      prototype.setProperty("name", name);
      prototype.setProperty("typeName", typeName);
      return prototype;
    });
  }

  /** The project's "ProjectCustomField" for this field, or null when the project does not use it. */
  public Entity getProjectField(Entity project) {
    Entity prototype = getPrototype();
    return DnqUtils.getTransientStore().getAll("ProjectCustomField").stream()
        .filter(f -> prototype.equals(f.getLink("prototype")) && project != null && project.equals(f.getLink("project")))
        .findFirst().orElse(null);
  }

  public IField getParserField() {
    return this;
  }
}
