// Stand-in for the host's entity store: the store and its environment settings.
package jetbrains.exodus.entitystore;

public interface PersistentEntityStore {
  Environment getEnvironment();

  interface Environment {
    EnvironmentConfig getEnvironmentConfig();
  }

  interface EnvironmentConfig {
    boolean getEnvIsReadonly();
  }
}
