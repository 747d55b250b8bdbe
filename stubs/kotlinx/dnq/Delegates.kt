// Stand-in for the host's Kotlin entity layer (Xd): property and link delegates that read and write the entity.
package kotlinx.dnq

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class XdProperty<R : XdEntity, T>(private val default: T, private val read: (Any?) -> T = { it as T }) : ReadWriteProperty<R, T> {
    override fun getValue(thisRef: R, property: KProperty<*>): T =
        thisRef.entity.getProperty(property.name)?.let(read) ?: default

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) =
        thisRef.entity.setProperty(property.name, value as Comparable<*>?)
}

fun <R : XdEntity> xdStringProp() = XdProperty<R, String?>(null)
/**
 * Reading this property while it is unset gives "" in this stub, and nothing checks that a value
 * was ever set; dnq's required property throws RequiredPropertyUndefinedException when read unset.
 */
fun <R : XdEntity> xdRequiredStringProp() = XdProperty<R, String>("")
fun <R : XdEntity> xdBooleanProp() = XdProperty<R, Boolean>(false)
fun <R : XdEntity> xdLongProp() = XdProperty<R, Long>(0L)
fun <R : XdEntity> xdNullableLongProp() = XdProperty<R, Long?>(null)
fun <R : XdEntity> xdIntProp() = XdProperty<R, Int>(0)

fun <R : XdEntity> xdBlobStringProp() = object : ReadWriteProperty<R, String?> {
    override fun getValue(thisRef: R, property: KProperty<*>) = thisRef.entity.getBlobString(property.name)
    override fun setValue(thisRef: R, property: KProperty<*>, value: String?) = thisRef.entity.setBlobString(property.name, value)
}

/** Records the link's delete rules with the store when the delegate is bound to its first entity. */
open class XdLink(private val onDelete: OnDeletePolicy, private val onTargetDelete: OnDeletePolicy) {
    @Volatile private var registered = false

    /**
     * A CASCADE rule reaches the store only once this link has been read or written on some
     * entity, whereas dnq knows every link's delete rules from model setup onwards.
     */
    protected fun register(thisRef: XdEntity, name: String) {
        if (registered) return
        registered = true
        val store = XdModel.typeOf(thisRef.entity).storeContainer.store
        val key = "${thisRef.entity.type}.$name"
        if (onTargetDelete == OnDeletePolicy.CASCADE) store.cascadeOnTargetDelete.add(key)
        if (onDelete == OnDeletePolicy.CASCADE) store.cascadeOnDelete.add(key)
    }
}

class XdToOneLink<R : XdEntity, T : XdEntity?>(private val type: XdEntityType<*>, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy) :
    XdLink(onDelete, onTargetDelete), ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        register(thisRef, property.name)
        return thisRef.entity.getLink(property.name)?.let { type.wrap(it) } as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        register(thisRef, property.name)
        thisRef.entity.setLink(property.name, value?.entity)
    }
}

class XdToManyLink<R : XdEntity, T : XdEntity>(private val type: XdEntityType<T>, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy) :
    XdLink(onDelete, onTargetDelete), ReadOnlyProperty<R, XdMutableQuery<T>> {
    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> {
        register(thisRef, property.name)
        return XdMutableQuery(type, thisRef.entity, property.name)
    }
}

fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToOneLink<R, T>(entityType, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToOneLink<R, T?>(entityType, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToManyLink<R, T>(entityType, onDelete, onTargetDelete)
