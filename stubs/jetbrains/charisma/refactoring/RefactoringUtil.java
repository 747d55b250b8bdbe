// Stand-in for the host's batch processing: runs a unit of work pack after pack, each in its own transaction,
// until a pack comes back short, logging the progress.
package jetbrains.charisma.refactoring;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringUtil {
  private static final Log log = LogFactory.getLog(RefactoringUtil.class);

  /**
   * progressFormat takes the count processed so far (%d) and the speed per second (%f); total is the expected
   * count, or -1 when unknown; unit gets the pack size and returns how many elements it processed.
   */
  public static void doUnitTransactionalNew(String progressFormat, int total, final _FunctionTypes._return_P1_E0<Integer, Integer> unit, String name, final int packSize) {
    long start = System.currentTimeMillis();
    int processed = 0;
    int inPack;
    do {
      inPack = _Txn.eval(() -> unit.invoke(packSize));
      processed += inPack;
      double seconds = Math.max(1, System.currentTimeMillis() - start) / 1000.0;
      log.info(name + ": " + String.format(progressFormat, processed, processed / seconds) + (total < 0 ? "" : " of " + total));
    } while (inPack >= packSize);
  }
}
