// Stand-in for the host's REST layer over the store: serves a store entity as a REST object of a given class.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

object XodusDatabase {
    fun <T : XdDatabaseEntity> wrap(type: Class<T>, entity: Entity): T = type.getDeclaredConstructor().newInstance().also { it.entity = entity }
}
