// Stand-in for the host's MPS collections runtime: string joining of sequences.
package jetbrains.mps.internal.collections.runtime;

public class IterableUtils {
  public static String join(Iterable<String> items, String separator) {
    return String.join(separator, items);
  }
}
