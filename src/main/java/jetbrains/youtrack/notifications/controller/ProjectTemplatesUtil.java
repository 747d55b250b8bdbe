/*
 * Keeps the provider's per-project configurations in step with the stored per-project notification
 * templates. init registers entity event listeners. A removed project loses its configuration, and
 * an added project template gives its project a fresh one. A removed template is logged with its
 * content, and the project's configuration is dropped once no template for it remains. addProjects
 * seeds the provider with every project that has at least one custom template.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class ProjectTemplatesUtil {
  public void init() {
    // drop a project's configuration when the project is removed or its last custom template is removed
    EventsMultiplexerLegacy.getInstance().addListener("Project", new EntityAdapter<Entity>() {
      // Dropping the entry sends later lookups for this project to the default configuration.
      public void removedAsync(Entity removed) {
        ((NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean("notificationConfigurationProvider")).removeProject(removed);
      }
    });

    EventsMultiplexerLegacy.getInstance().addListener("ProjectNotificationTemplate", new EntityAdapter<Entity>() {
      // addProject replaces any existing entry, so each new template rebuilds its project's
      // configuration.
      public void addedAsync(Entity added) {
        ((NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean("notificationConfigurationProvider")).addProject(AssociationSemantics.getToOne(added, "project"));
      }

      public void removedAsync(Entity removed) {
        Entity project = AssociationSemantics.getToOne(removed, "project");
        // When the project itself is being removed, only a notice is logged; the Project listener
        // drops the configuration.
        if (EntityOperations.isRemoved(project)) {
          UserDefinedTemplateManager.TEMPLATE_LOG.info("Project " +
            PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()) +
            " is being deleted, hence all custom templates for it will be deleted");
        } else {
          ProjectTemplatesUtil.log(PrimitiveAssociationSemantics.get(removed, "freemarkerId", String.class, null), PrimitiveAssociationSemantics.getBlobAsString(removed, "content"), project);
          // With other templates left, the entry stays; the project loader treats removed
          // templates as absent, so the removed id falls through to the global and shared
          // templates.
          if (QueryOperations.isEmpty(QueryOperations.query(null, "ProjectNotificationTemplate", new LinkEqual("project", project)))) {
            ((NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean("notificationConfigurationProvider")).removeProject(project);
          }
        }
      }
    });
  }

  public void addProjects() {
    // look for projects, that have any custom template and use corresponding configurations
    for (Entity p : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
      if (!(QueryOperations.isEmpty(QueryOperations.query(null, ("ProjectNotificationTemplate"), new LinkEqual("project", p)))))
        ((NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean("notificationConfigurationProvider")).addProject(p);
    }
  }

  /**
   * Writes a banner, the template id, the project name (or the placeholder name for a missing one)
   * and then the full removed content to the template log.
   */
  public static void log(String id, String content, Entity project) {
    UserDefinedTemplateManager.TEMPLATE_LOG.info("--------------------Reset to default-------------------------------");
    UserDefinedTemplateManager.TEMPLATE_LOG.info("Notification template " + id + ", deleted user defined content for project " + PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()) + ":");
    UserDefinedTemplateManager.TEMPLATE_LOG.info("-------------------------------------------------------------------");
    UserDefinedTemplateManager.TEMPLATE_LOG.info(content);
  }
}
