// Stand-in for the host's REST layer over the store: property delegates reading a REST object's store entity.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.XdEntity
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/** The to-one link of the same name of the object's entity (of Xd type X), served as a T (read as R). */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun <X : XdEntity, R, T : XdDatabaseEntity> directed(type: KClass<T>) = ReadOnlyProperty<XdDatabaseEntity, R?> { thisRef, property ->
    thisRef.entity.getLink(property.name)?.let { XodusDatabase.wrap(type.java, it) as R }
}

/** The property name of the given entity, as a value of the given class. */
open class EntityPropertyDelegate<R, V>(private val entity: TransientEntity?, private val type: Class<*>, private val name: String) : PropertyDelegate<R, V>() {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V = type.cast(entity?.getProperty(name)) as V

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) {
        entity!!.setProperty(name, value as Comparable<*>?)
    }
}
