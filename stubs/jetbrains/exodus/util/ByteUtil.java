// Stand-in for the entity store's utilities: bitwise operations on masks.
package jetbrains.exodus.util;

public class ByteUtil {
  public static int and(int a, int b) {
    return a & b;
  }

  public static int or(int a, int b) {
    return a | b;
  }
}
