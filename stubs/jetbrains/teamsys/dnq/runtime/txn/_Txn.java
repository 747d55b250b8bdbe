// Stand-in for the host's legacy entity API: a transaction runs its block under the store's lock.
package jetbrains.teamsys.dnq.runtime.txn;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class _Txn {
  public static void run(final _FunctionTypes._void_P0_E0 block) {
    DnqUtils.getTransientStore().transactional(() -> {
      block.invoke();
      return null;
    });
  }

  public static <T> T eval(final _FunctionTypes._return_P0_E0<T> block) {
    return DnqUtils.getTransientStore().transactional(block::invoke);
  }
}
