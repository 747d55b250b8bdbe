// Stand-in for the host's rule engine: remembers, per engine, the threads it must ignore.
package jetbrains.charisma.main;

import jetbrains.youtrack.api.application.RuleEngine;

public class RuleEngineImpl implements RuleEngine {
  private final ThreadLocal<Boolean> ignored = ThreadLocal.withInitial(() -> false);

  public boolean isIgnoreThread() {
    return ignored.get();
  }

  public void addIgnoreThread() {
    ignored.set(true);
  }
}
