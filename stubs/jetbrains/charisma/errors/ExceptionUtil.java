// Stand-in for the host's error utilities: a throwable's stack trace as text.
package jetbrains.charisma.errors;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
  public static String stackTraceToString(Throwable throwable) {
    StringWriter out = new StringWriter();
    throwable.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
