// Stand-in for the host's plugin API: an issue field as notification templates see it.
package jetbrains.charisma.plugins;

public interface IFieldAdapter {
  String getName();

  String getValue();

  String getBackgroundColor();

  String getForegroundColor();

  boolean isMultiValue();
}
