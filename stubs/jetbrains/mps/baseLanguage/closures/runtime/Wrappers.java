// Stand-in for the host's MPS closures runtime: mutable holders that anonymous classes can write to.
package jetbrains.mps.baseLanguage.closures.runtime;

public class Wrappers {
  public static class _T<T> {
    public T value;

    public _T() {
    }

    public _T(T value) {
      this.value = value;
    }
  }

  public static class _int {
    public int value;

    public _int(int value) {
      this.value = value;
    }
  }

  public static class _boolean {
    public boolean value;

    public _boolean(boolean value) {
      this.value = value;
    }
  }
}
