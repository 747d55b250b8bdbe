/*
 * Decides whether a job should be skipped, returning true only when the persistent store's
 * environment is read-only and a configuration flag is set.
 */
package jetbrains.youtrack.notifications.readOnly;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public abstract class ReadOnlyModeAware {
  private static final String SKIP_JOBS_KEY = "jetbrains.youtrack.notifications.skipInReadOnlyMode";

  public static boolean shouldSkipJob() {
    // An unset parameter gives false, because "true".equals(null) is false, so skipping must be
    // switched on explicitly.
    return ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEnvironment().getEnvironmentConfig().getEnvIsReadonly()
        && "true".equals(ConfigurationParameter.getParameter(SKIP_JOBS_KEY));
  }
}
