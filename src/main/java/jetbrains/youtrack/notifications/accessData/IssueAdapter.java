/*
 * Base for issue adapters, supplying one shared check: whether an issue currently holds the fixed
 * state. isIssueFixed runs inside a transaction and finds the project's state field through the
 * issueState bean. It then renders each of the issue's state values with that field's single-value
 * renderer and compares the text with the fixed state's presentation.
 */
package jetbrains.youtrack.notifications.accessData;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.IIssueAdapter;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

public abstract class IssueAdapter implements IIssueAdapter {
  protected static boolean isIssueFixed(final Entity issue) {
    // The target presentation is read once, before the transaction starts.
    final String presentation = IssueStateSuppliedField.States.FIXED.presentation();

    return (Boolean) _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        final Entity state = ((SuppliedField) ServiceLocator.getBean("issueState")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
        // A project without a state field counts as not fixed.
        if (EntityOperations.equals(state, null)) {
          return false;
        }

        // The project field's renderer turns each raw value into text, so values are matched by
        // presentation rather than by identity.
        final FieldValueRenderer singleValueRenderer = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(state, "ProjectCustomField")).getSingleValueRenderer(state);

        final Entity prototype = ((SuppliedField) ServiceLocator.getBean("issueState")).getPrototype();

        // One matching value is enough to return true; an issue with no state values yields false.
        return Sequence.<Object>fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValues(issue, prototype)).where(new IWhereFilter<Object>() {
          public boolean accept(Object it) {
            return valueEquals(singleValueRenderer.getPresentation(it), presentation);
          }
        }).isNotEmpty();
      }
    });
  }

  /**
   * Null-tolerant equality: two nulls match, and null against a non-null value does not.
   */
  private static boolean valueEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
