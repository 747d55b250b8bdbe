/*
 * Exposes one project custom field for notification rendering, with a value and color already
 * chosen by the caller. The name comes from the field's prototype. The value text and the
 * multi-value and read-access flags come from the project field's own implementation, which
 * renders the stored raw value. Colors are read straight from the given FieldColor, and the
 * deprecated overloads taking an issue ignore that argument and return the same results as the
 * newer methods.
 */
package jetbrains.youtrack.notifications.accessData;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.IFieldAdapter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldColor;

public class FieldAdapter implements IFieldAdapter {
  private Entity field;
  private Object value;
  private FieldColor color;

  public FieldAdapter(Entity field, Object value, FieldColor color) {
    this.field = field;
    this.value = value;
    this.color = color;
  }

  @Override
  public String getName() {
    // The prototype link is resolved twice: once to pick the implementation class, and once as the
    // argument passed to it.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(field, "prototype"));
  }

  @Override
  public String getValue() {
    // The value is rendered again on each call rather than cached; getRawValue returns the same
    // value unrendered.
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueRenderer(field).getPresentation(value);
  }

  @Override
  public String getBackgroundColor() {
    // The color is not checked here, so a null FieldColor makes both color getters throw a
    // NullPointerException.
    return color.bg();
  }

  @Override
  public String getForegroundColor() {
    return color.fg();
  }

  @Override
  public boolean isMultiValue() {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isMultivalue(field);
  }

  public boolean isReadAccessible() {
    // This check takes only the field, unlike the per-issue, per-user check that
    // IssueEntityAdapter.getFields applies before building adapters.
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isReadAccessible(field);
  }

  public boolean isTextCustomField() {
    // An exact, case-sensitive comparison of the prototype's type name with "text".
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getTypeName(AssociationSemantics.getToOne(field, "prototype")).equals("text");
  }

  @Deprecated
  public CustomFieldPrototypeAdapter getPrototype() {
    // Builds a new snapshot of the current name presentation on each call.
    return new CustomFieldPrototypeAdapter(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(field, "prototype")));
  }

  @Deprecated
  public String getBackgroundColor(IssueAdapter issue) {
    return color.bg();
  }

  @Deprecated
  public String getForegroundColor(IssueAdapter issue) {
    return color.fg();
  }

  @Deprecated
  public String getValuePresentation(IssueAdapter issue) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueRenderer(field).getPresentation(value);
  }

  public Object getRawValue() {
    return value;
  }
}
