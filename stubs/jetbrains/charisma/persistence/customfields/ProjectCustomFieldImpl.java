// Stand-in for the host's custom fields (legacy persistent class "ProjectCustomField"): a field prototype attached to a
// project ("project", "prototype", "ordinal"), optionally private ("private") and with its own "emptyFieldText".
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.List;
import jetbrains.charisma.customfields.CustomFieldType;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldColor;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;
import jetbrains.youtrack.core.security.Permission;

public class ProjectCustomFieldImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("ProjectCustomField", this);
  }

  public static String generateEmptyFieldText(Entity prototype) {
    return "No " + prototype.getProperty("name");
  }

  private static CustomFieldType type(Entity field) {
    return CustomFieldType.forName((String) field.getLink("prototype").getProperty("typeName"));
  }

  public FieldValueRenderer getValueRenderer(Entity field) {
    String emptyText = PrimitiveAssociationSemantics.get(field, "emptyFieldText", String.class, null);
    return CustomFieldType.renderer(emptyText != null ? emptyText : generateEmptyFieldText(field.getLink("prototype")));
  }

  public FieldValueRenderer getSingleValueRenderer(Entity field) {
    return getValueRenderer(field);
  }

  public boolean isMultivalue(Entity field) {
    return type(field).isMultiValue();
  }

  public boolean isReadAccessible(Entity field) {
    return isReadAccessible(null, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), field);
  }

  /** A private field needs the private read permission in the field's project. */
  public boolean isReadAccessible(Entity issue, Entity user, Entity field) {
    return !PrimitiveAssociationSemantics.get(field, "private", Boolean.class, false)
        || UserImpl.isPermitted(user, Permission.PRIVATE_READ_ISSUE, field.getLink("project"));
  }

  /** The palette colour (its name in the "color" property) of the issue's first value, else C0. */
  public FieldColor getColor(Entity issue, Entity field) {
    List<Object> values = type(field).getValues(issue, field.getLink("prototype"));
    Object color = values.isEmpty() || !(values.get(0) instanceof Entity value) ? null : value.getProperty("color");
    IndexedPallete pallete = color == null ? IndexedPallete.C0 : IndexedPallete.valueOf((String) color);
    return new FieldColor(pallete.getBg(), pallete.getFg());
  }
}
