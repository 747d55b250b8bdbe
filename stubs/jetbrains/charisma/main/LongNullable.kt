// Stand-in for the host's REST entity delegates: a nullable Long read from the property of the same name of the REST entity's store entity.
package jetbrains.charisma.main

import jetbrains.exodus.entitystore.Entity
import kotlin.reflect.KProperty

fun long_nullable() = LongNullableProperty()

class LongNullableProperty {
    /** The receiver is a REST entity; its store entity comes from its getEntity(). */
    operator fun getValue(thisRef: Any, property: KProperty<*>): Long? =
        (thisRef.javaClass.getMethod("getEntity").invoke(thisRef) as Entity?)?.getProperty(property.name) as Long?
}
