// Stand-in for the host's issue folders: the name shown for a folder that has none.
package jetbrains.youtrack.core.persistent;

public class IssueFolderImpl {
  public static String getNullName() {
    return "<no name>";
  }
}
