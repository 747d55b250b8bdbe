// Stand-in for the host's REST layer (gap): resources of one object (a root singleton, a read-only element).
package jetbrains.gap.resource.components.impl

import kotlin.reflect.KClass

/** A root resource of one object, made by doGet() for each request; POST updates it. */
interface SingletonRootEntityResource<T : Any> {
    fun getBaseType(): KClass<T>

    fun doGet(): T
}

/** Marks a root resource whose object's properties are its sub-resources (path segment = property name). */
interface DelegateBasedSubResourceGetter<T>

/**
 * An element served read-only. The getters a subclass adds (getX()) are served with it as fields x, or as the
 * sub-resource x when they give a resource.
 */
open class ReadOnlyEntity<T : Any>(val entity: T)
