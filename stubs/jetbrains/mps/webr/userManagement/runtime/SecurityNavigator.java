// Stand-in for the host's sign-in navigation: the host would take a refused user back to the address after
// signing in; the stand-in's sign-in is HTTP Basic on every request, so there is nowhere to go back from.
package jetbrains.mps.webr.userManagement.runtime;

public class SecurityNavigator {
  public void saveRequestedUrl(String url) {
  }
}
