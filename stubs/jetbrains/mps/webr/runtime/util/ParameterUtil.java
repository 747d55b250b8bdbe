// Stand-in for the host web layer's parameter names: the id or input name of an element is its component path,
// so a label's "for" and its input's "id" agree.
package jetbrains.mps.webr.runtime.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ParameterUtil {
  /** The given values joined with "."; the name itself when none are given. */
  public static String getParameterString(String name, Object... args) {
    return args.length == 0 ? name : Arrays.stream(args).map(String::valueOf).collect(Collectors.joining("."));
  }

  /** The name of the input that posts the value: the labeled input name itself. */
  public static String getParameterStringWithPostDirect(String name) {
    return name;
  }

  public static String getParameterStringWithPost(String name, boolean direct) {
    return name;
  }
}
