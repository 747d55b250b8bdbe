// Stand-in for the host's application API: the rule engine, which leaves alone the threads it is told to ignore.
package jetbrains.youtrack.api.application;

public interface RuleEngine {
  boolean isIgnoreThread();

  void addIgnoreThread();
}
