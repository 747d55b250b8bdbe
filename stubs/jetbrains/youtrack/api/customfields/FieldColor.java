// Stand-in for the host's custom field API: the background and foreground colours of a field value.
package jetbrains.youtrack.api.customfields;

public record FieldColor(String bg, String fg) {
}
