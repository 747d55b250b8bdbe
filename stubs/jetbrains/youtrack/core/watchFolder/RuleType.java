// Stand-in for the host's watch rules: the kinds of change a rule watches, one bit each (bits 1 to 7) of its mask.
package jetbrains.youtrack.core.watchFolder;

public enum RuleType {
  NOTIFY_ON_NEW_ISSUE,
  NOTIFY_ON_ISSUE_UPDATE,
  NOTIFY_ON_COMMENT_POST,
  NOTIFY_ON_VOTE,
  NOTIFY_ON_ISSUE_RESOLVE,
  NOTIFY_ON_TAG,
  NOTIFY_ON_UNTAG;

  public int getBit() {
    return 1 << (ordinal() + 1);
  }

  public boolean is(int mask) {
    return (mask & getBit()) != 0;
  }

  public int set(int mask, boolean on) {
    return on ? mask | getBit() : mask & ~getBit();
  }
}
