/*
 * Persistent class for custom notification templates; creation reuses the base template setup
 * unchanged and only supplies this entity type name.
 */
package jetbrains.youtrack.notifications.persistence;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomNotificationTemplateImpl extends NotificationTemplateImpl  {
  private static String __ENTITY_TYPE__ = "CustomNotificationTemplate";

  public void run(){
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String id, String content, String __METHOD_ENTITY_TYPE__) {
    Entity e = super._constructor(id, content, __METHOD_ENTITY_TYPE__);
    return e;
  }

  public static Entity constructor(String id, String content) {
    // Passing its own type name makes the new entity a CustomNotificationTemplate with the fields
    // the base class sets.
    return ((CustomNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(id, content, __ENTITY_TYPE__);
  }
}
