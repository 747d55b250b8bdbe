/*
 * Builds a FreeMarker configuration whose templates are looked up through a cascade of loaders:
 * templates stored for the project first, then the shared loader bean, so a project's own template
 * shadows a shared one with the same id. The second constructor puts an in-memory string template
 * at the front of the chain for previews and leaves out the project loader when the project is
 * null. Both constructors set the same wrapper bean, UTF-8 encoding, plain lookup, a zero update
 * delay and the marker-writing exception handler, then call loadSharedData.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.cache.StringTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.DefaultObjectWrapper;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ProjectBasedNotificationFreemarkerConfiguration extends FreemarkerConfiguration {
  public ProjectBasedNotificationFreemarkerConfiguration(Entity project) {
    super("Project notification configuration for project " + PrimitiveAssociationSemantics.get(project, "shortName", String.class, null));
    CascadeTemplateLoader loader = new CascadeTemplateLoader();
    List<TemplateLoader> loaders = ListSequence.fromListAndArray(new ArrayList<TemplateLoader>(), new UserDefinedProjectTemplateLoader(project), (CascadeTemplateLoader) ServiceLocator.getBean("notificationTemplateLoader"));
    loader.setLoaders(loaders);
    setTemplateLoader(loader);
    setObjectWrapper((DefaultObjectWrapper) ServiceLocator.getBean("freemarkerObjectWrapper"));
    setDefaultEncoding("utf-8");
    // With localized lookup off, an id such as x.ftl is read as is, without first trying locale
    // variants like x_en_US.ftl.
    setLocalizedLookup(false);
    // A zero delay makes FreeMarker check the loader's last-modified time on every getTemplate, so
    // edits to stored templates take effect at once.
    setTemplateUpdateDelayMilliseconds(0L);
    setTemplateExceptionHandler(new NotificationExceptionHandler());
    loadSharedData();
  }

  public ProjectBasedNotificationFreemarkerConfiguration(Entity project, String templateId, String content) {
    super("Test notifications");
    CascadeTemplateLoader loader = new CascadeTemplateLoader();
    StringTemplateLoader customLoader = new StringTemplateLoader();
    // The text is stored under the same id later passed to getTemplate, so it wins over any stored
    // template with that id.
    customLoader.putTemplate(templateId, content);
    // Null project: string loader, then shared loader; otherwise the project loader sits between
    // them.
    List<TemplateLoader> loaders = (EntityOperations.equals(project, null)) ?
      ListSequence.fromListAndArray(new ArrayList<TemplateLoader>(), customLoader, (CascadeTemplateLoader) ServiceLocator.getBean("notificationTemplateLoader")) :
      ListSequence.fromListAndArray(new ArrayList<TemplateLoader>(),
        customLoader,
        new UserDefinedProjectTemplateLoader(project),
        (CascadeTemplateLoader) ServiceLocator.getBean("notificationTemplateLoader")
      );
    loader.setLoaders(loaders);
    setTemplateLoader(loader);
    setObjectWrapper((DefaultObjectWrapper) ServiceLocator.getBean("freemarkerObjectWrapper"));
    setDefaultEncoding("utf-8");
    setLocalizedLookup(false);
    setTemplateUpdateDelayMilliseconds(0L);
    setTemplateExceptionHandler(new NotificationExceptionHandler());
    loadSharedData();
  }
}
