// Stand-in for the host's model accessors: the notification settings entity in function form.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdNotificationsConfig

fun getNotificationsConfig(): Entity = XdNotificationsConfig.get().entity
