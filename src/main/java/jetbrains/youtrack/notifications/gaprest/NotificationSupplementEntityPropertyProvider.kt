package jetbrains.youtrack.notifications.gaprest

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.db.helpers.EntityPropertyDelegate

private class NotificationSupplementEntityPropertyProvider(val entity: TransientEntity?,
                                                           val oppositeName: String)
    : () -> EntityPropertyDelegate<NotificationSupplement, Boolean?> {

    override fun invoke(): EntityPropertyDelegate<NotificationSupplement, Boolean?> {
        // The boxed Boolean class is passed because the property is nullable, and a primitive
        // boolean cannot hold null.
        return EntityPropertyDelegate<NotificationSupplement, Boolean?>(
            entity, Boolean::class.javaObjectType, oppositeName);
    }

}
