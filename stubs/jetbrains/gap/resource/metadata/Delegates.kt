// Stand-in for the host's REST layer (gap): property delegates of served objects.
package jetbrains.gap.resource.metadata

import kotlin.reflect.KProperty

/** Reads and writes one property of R for the object it is asked about. */
abstract class PropertyDelegate<R, V> {
    abstract operator fun getValue(thisRef: R, property: KProperty<*>): V

    abstract operator fun setValue(thisRef: R, property: KProperty<*>, value: V)
}

/** An object whose properties are read and written through delegates; takes over submitted values in updateFrom. */
abstract class DelegateProvider<T> {
    open fun updateFrom(that: T) {}
}

/**
 * A property served through the delegate the provider makes (on first use). A submitted copy of the object keeps the
 * value submitted for it instead ([keep]), so nothing is written.
 */
class ProvidedDelegate<R, V>(provider: () -> PropertyDelegate<R, V>) {
    private val target by lazy(provider)
    private var kept: Any? = null
    private var isKept = false

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: R, property: KProperty<*>): V = if (isKept) kept as V else target.getValue(thisRef, property)

    operator fun setValue(thisRef: R, property: KProperty<*>, value: V) = target.setValue(thisRef, property, value)

    fun keep(value: Any?) {
        kept = value
        isKept = true
    }
}

fun <R, V> delegate(provider: () -> PropertyDelegate<R, V>) = ProvidedDelegate(provider)

/** A nullable property: through the provider's delegate when there is one, else held by the object itself. */
class NullableDelegate<T>(provider: (() -> PropertyDelegate<*, T?>)?) {
    @Suppress("UNCHECKED_CAST")
    private val target by lazy { provider?.invoke() as PropertyDelegate<Any?, T?>? }
    private var value: T? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = target.let { if (it != null) it.getValue(thisRef, property) else value }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        target.let { if (it != null) it.setValue(thisRef, property, value) else this.value = value }
    }
}

fun <T> nullableDelegate(provider: (() -> PropertyDelegate<*, T?>)? = null) = NullableDelegate(provider)

/** A sub-object made by the provider on first use, which requests may update (POST to its path). */
class EditableDelegate<V>(provider: () -> V) {
    private val value by lazy(provider)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): V = value
}

fun <V> editableDelegate(provider: () -> V) = EditableDelegate(provider)

/** A text property: the string blob of the same name of the object's store entity (its getEntity()). */
class TextProperty {
    operator fun getValue(thisRef: Any, property: KProperty<*>): String? =
        (thisRef.javaClass.getMethod("getEntity").invoke(thisRef) as jetbrains.exodus.entitystore.Entity?)?.getBlobString(property.name)
}

fun text() = TextProperty()
