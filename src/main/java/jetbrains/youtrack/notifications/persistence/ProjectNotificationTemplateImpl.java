/*
 * Stores per-project overrides of notification templates: each entity links to a project and
 * carries a template id and content. Static helpers query these entities by project link, alone or
 * together with a freemarkerId match, and remove what they find. A NotificationCase is turned into
 * ids through its template id for each component type.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.main.NotificationCase;

public class ProjectNotificationTemplateImpl extends NotificationTemplateImpl  {
  private static String __ENTITY_TYPE__ = "ProjectNotificationTemplate";

  public void run(){
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, String id, String content, String __METHOD_ENTITY_TYPE__) {
    Entity e = super._constructor(id, content, __METHOD_ENTITY_TYPE__);
    // The project link is what getForProject and every reset method query on.
    DirectedAssociationSemantics.setToOne(e, "project", project);
    return e;
  }

  public static Entity constructor(Entity project, String id, String content) {
    return ((ProjectNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, id, content, __ENTITY_TYPE__);
  }

  public static Iterable<Entity> getForProject(Entity project) {
    return QueryOperations.query(null, "ProjectNotificationTemplate", new LinkEqual("project", project));
  }

  public static void resetContentForProject(Entity project, NotificationCase notificationCase) {
    // Runs one reset per component type, so each of the case's templates for this project is
    // removed, one query per type.
    for (NotificationComponentType componentType : NotificationComponentType.values()) {
      resetContentForProject(project, notificationCase, componentType);
    }
  }

  public static void resetContentForProject(Entity project, NotificationCase notificationCase, NotificationComponentType componentType) {
    resetContentForProject(project, notificationCase.getTemplateId(componentType));
  }

  public static void resetContentForProject(Entity project, String freemarkerId) {
    // The query matches both project and id; only the first match is removed, so if two entities
    // share that pair, one remains after the call.
    Entity template = QueryOperations.getFirst(QueryOperations.query(null, "ProjectNotificationTemplate", new And(new LinkEqual("project", project), new PropertyEqual("freemarkerId", freemarkerId))));
    // With no matching template the project is left unchanged.
    if (!(EntityOperations.equals(template, null))) {
      EntityOperations.remove(template);
    }
  }

  /**
   * Removes the project's customized templates except the excluded ones and returns the ids of the removed templates.
   */
  public static Iterable<String> resetAllTemplatesToGlobal(Entity project, Set<String> templateIDsToExclude) {
    Iterable<Entity> customizedTemplates = QueryOperations.query(null, "ProjectNotificationTemplate", new LinkEqual("project", project));
    // Presized with the count of all the project's templates, excluded ones included, so the list
    // never has to grow.
    List<String> resetTemplates = ListSequence.fromList(new ArrayList<String>(QueryOperations.getSize(customizedTemplates)));
    for (final Entity entry : Sequence.fromIterable(customizedTemplates)) {
      final String templateId = PrimitiveAssociationSemantics.get(entry, "freemarkerId", String.class, (String) null);
      // Excluded ids keep their entity: with templates a, b, c and exclusion {b}, a and c are
      // removed and the result is [a, c] in query order.
      if (!(SetSequence.fromSet(templateIDsToExclude).contains(templateId))) {
        ListSequence.fromList(resetTemplates).addElement(templateId);
        EntityOperations.remove(entry);
      }
    }
    return resetTemplates;
  }
}
