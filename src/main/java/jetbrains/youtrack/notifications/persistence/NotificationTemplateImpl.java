/*
 * Base persistent class for notification templates: creating one stores a template id under
 * freemarkerId, the content as a blob and a lastModified time. Subclasses pass their own type name
 * down, so the same setup yields their entity type.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationTemplateImpl extends BasePersistentClassImpl  {
  private static String __ENTITY_TYPE__ = "NotificationTemplate";

  public void run(){
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String id, String content, String __METHOD_ENTITY_TYPE__) {
    Entity e = super._constructor(__METHOD_ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(e, "freemarkerId", id, String.class);
    PrimitiveAssociationSemantics.setBlob(e, "content", content);
    // lastModified holds epoch milliseconds at creation; setContent refreshes it on each write.
    PrimitiveAssociationSemantics.set(e, "lastModified", System.currentTimeMillis(), Long.class);
    return e;
  }

  public void setContent(String content, Entity thisEntity) {
    PrimitiveAssociationSemantics.setBlob(thisEntity, "content", content);
    // Stamps the time after every content write, even when the text is unchanged.
    PrimitiveAssociationSemantics.set(thisEntity, "lastModified", System.currentTimeMillis(), Long.class);
  }

  public static Entity constructor(String id, String content) {
    return ((NotificationTemplateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(id, content, __ENTITY_TYPE__);
  }
}
