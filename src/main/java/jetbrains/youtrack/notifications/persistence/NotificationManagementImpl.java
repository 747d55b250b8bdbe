/*
 * Persistent class for the notification settings entity; a new one is created with no fields set,
 * and its one behaviour flips which issue notification scheme is in use.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationManagementImpl extends BasePersistentClassImpl  {
  private static String __ENTITY_TYPE__ = "NotificationManagement";

  public void run(){
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String __METHOD_ENTITY_TYPE__) {
    Entity e = super._constructor(__METHOD_ENTITY_TYPE__);
    return e;
  }

  public void switchIssueNotificationScheme(Entity thisEntity) {
    // Reads the stored useDeprecatedNotificationScheme flag and writes back its negation, so two
    // calls restore the original value.
    PrimitiveAssociationSemantics.set(thisEntity, "useDeprecatedNotificationScheme", !(PrimitiveAssociationSemantics.get(thisEntity, "useDeprecatedNotificationScheme", Boolean.class, (Boolean) null)), Boolean.class);
  }

  public static Entity constructor() {
    // Creates the settings entity with no properties set.
    return ((NotificationManagementImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
