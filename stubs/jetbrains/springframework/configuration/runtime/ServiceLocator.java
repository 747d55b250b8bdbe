// Stand-in for the host's service locator: answers from the Spring context the start built.
package jetbrains.springframework.configuration.runtime;

import java.io.IOException;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;

public class ServiceLocator {
  private static ApplicationContext context;

  public static void setApplicationContext(ApplicationContext value) {
    context = value;
  }

  public static Object getBean(String name) {
    return context.getBean(name);
  }

  public static Resource[] getResources(String pattern) throws IOException {
    return context.getResources(pattern);
  }
}
