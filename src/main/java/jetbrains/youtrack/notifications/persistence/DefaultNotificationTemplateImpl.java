package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DefaultNotificationTemplateImpl extends NotificationTemplateImpl  {
  private static String __ENTITY_TYPE__ = "DefaultNotificationTemplate";

  public void run(){
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String id, String content, String __METHOD_ENTITY_TYPE__) {
    Entity e = super._constructor(id, content, __METHOD_ENTITY_TYPE__);
    return e;
  }

  /**
   * Reads content from the live custom template when one is linked, otherwise from this default
   * template itself.
   */
  public String getContent(Entity thisEntity) {
    return PrimitiveAssociationSemantics.getBlobAsString(((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(thisEntity, "DefaultNotificationTemplate")).getPersistentTemplate(thisEntity), "content");
  }

  /**
   * Returns the custom template if one is attached and not removed, otherwise the default template itself.
   */
  private Entity getPersistentTemplate(Entity thisEntity) {
    // Null and removed links both count as absent, so a deleted custom template never shadows the
    // default.
    return (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate"), null)) && !(EntityOperations.isRemoved(AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate")))) ? AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate") : thisEntity;
  }

  /**
   * If the new content matches the default and a live custom template exists, that template is
   * removed so the default applies again. If no live custom template is linked, one is created with
   * this template's freemarkerId, even when the content matches. Otherwise the linked template's
   * content is overwritten; lastModified is left unchanged in that branch.
   */
  public void addCustomTemplate(String newContent, Entity thisEntity) {
    if (PrimitiveAssociationSemantics.getBlobAsString(thisEntity, "content").equals(newContent) && !(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate"), null)) && !(EntityOperations.isRemoved(AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate")))) {
      EntityOperations.remove(AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate"));
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate"), null) || EntityOperations.isRemoved(AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate"))) {
      DirectedAssociationSemantics.setToOne(thisEntity, "customNotificationTemplate", CustomNotificationTemplateImpl.constructor(PrimitiveAssociationSemantics.get(thisEntity, "freemarkerId", String.class, (String) null), newContent));
    } else {
      PrimitiveAssociationSemantics.setBlob(AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate"), "content", newContent);
    }
  }

  /**
   * After removal getContent falls back to this template's own content.
   */
  public void deleteCustomTemplate(Entity thisEntity) {
    EntityOperations.remove(AssociationSemantics.getToOne(thisEntity, "customNotificationTemplate"));
  }

  public static Entity constructor(String id, String content) {
    return ((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(id, content, __ENTITY_TYPE__);
  }
}
