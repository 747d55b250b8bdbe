// Stand-in for the host's web runtime: marks that the current thread builds output outside a request.
package jetbrains.mps.webr.runtime.builderContext;

public class BuilderThreadContext {
  private static final ThreadLocal<Integer> OPEN = ThreadLocal.withInitial(() -> 0);

  public static void initNonLocalBuilderThreadContext() {
    OPEN.set(OPEN.get() + 1);
  }

  public static void close() {
    if (OPEN.get() <= 1) {
      OPEN.remove();
    } else {
      OPEN.set(OPEN.get() - 1);
    }
  }
}
