// Stand-in for the host's custom field API: turns a field value into its text.
package jetbrains.youtrack.api.customfields;

public interface FieldValueRenderer {
  String getPresentation(Object value);
}
