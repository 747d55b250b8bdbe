// Stand-in for the host's sign-in navigation: remembers, per user, the address they were refused, to go back to it
// once they have signed in with enough rights.
package jetbrains.mps.webr.userManagement.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SecurityNavigator {
  private final Map<String, String> requestedUrls = new ConcurrentHashMap<>();

  public void saveRequestedUrl(String url) {
    requestedUrls.put(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get().toIdString(), url);
  }
}
