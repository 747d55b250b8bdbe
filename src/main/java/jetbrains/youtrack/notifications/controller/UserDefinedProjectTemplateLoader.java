/*
 * Limits custom-template lookup to templates stored for one project, matched by project link and
 * template id. When no live project template exists, it falls back to the parent's global
 * custom-template search. Reading and transactions are inherited unchanged.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class UserDefinedProjectTemplateLoader extends UserDefinedTemplateLoader {
  private final Entity project;

  public UserDefinedProjectTemplateLoader(Entity project) {
    this.project = project;
  }

  @Override
  public Entity findCustomNotificationTemplate(String templateId) {
    final Entity template = QueryOperations.getFirst(QueryOperations.query(null, "ProjectNotificationTemplate", new And(
      new LinkEqual("project", project),
      new PropertyEqual("freemarkerId", templateId)
    )));
    // A template that is found but marked removed counts as absent.
    return (!EntityOperations.equals(template, null) && !EntityOperations.isRemoved(template)) ?
      template
      :
      super.findCustomNotificationTemplate(templateId);
  }
}
