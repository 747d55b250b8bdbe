/*
 * Keeps one FreeMarker configuration for each project registered through addProject, plus a
 * default configuration for every other case. getConfiguration falls back to the default for a
 * null project or one with no entry, and removeProject drops an entry so the project falls back
 * again. The map is a ConcurrentHashMap, so entries can change while lookups run.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.template.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationFreemarkerConfigurationProvider {
  private final Map<Entity, Configuration> projectConfigurations = new ConcurrentHashMap<Entity, Configuration>();
  private Configuration myDefaultConfiguration;

  @NotNull
  public Configuration getConfiguration(@Nullable Entity project) {
    // ConcurrentHashMap rejects null keys, so a null project must return before the map lookup.
    if (EntityOperations.equals(project, null)) return getDefaultConfiguration();
    Configuration cfg = projectConfigurations.get(project);
    return (cfg == null) ? getDefaultConfiguration() : cfg;
  }

  public boolean hasConfiguration(Entity project) {
    return projectConfigurations.get(project) != null;
  }

  public void addProject(Entity project) {
    // Replaces any existing entry with a fresh configuration, so a repeated call rebuilds that
    // project's loaders.
    projectConfigurations.put(project, new ProjectBasedNotificationFreemarkerConfiguration(project));
  }

  public void removeProject(Entity project) {
    projectConfigurations.remove(project);
  }

  public Configuration getDefaultConfiguration() {
    return myDefaultConfiguration;
  }

  public void setDefaultConfiguration(Configuration configuration) {
    this.myDefaultConfiguration = configuration;
  }
}
