// Stand-in for the host's issue model: a to-one link whose target lists the entity in a to-many link of its own
// (a comment's issue and the comments), so both directions read the same data.
package jetbrains.youtrack.persistent

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class XdParentLink<R : XdEntity, T : XdEntity?>(private val type: XdEntityType<*>, private val opposite: String) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = thisRef.entity.getLink(property.name)?.let { type.wrap(it) } as T

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        thisRef.entity.getLink(property.name)?.deleteLink(opposite, thisRef.entity)
        thisRef.entity.setLink(property.name, value?.entity)
        value?.entity?.addLink(opposite, thisRef.entity)
    }
}

fun <R : XdEntity, T : XdEntity> xdParent(type: XdEntityType<T>, opposite: String) = XdParentLink<R, T>(type, opposite)
