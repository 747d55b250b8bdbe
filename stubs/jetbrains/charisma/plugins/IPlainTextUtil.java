// Stand-in for the host's plugin API: turns HTML into plain text.
package jetbrains.charisma.plugins;

public interface IPlainTextUtil {
  String toPlainText(String htmlText);
}
