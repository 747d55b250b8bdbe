// Stand-in for the host's REST layer (gap): the objects served as JSON, their access checks, and applying submitted values.
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.node.ObjectNode
import javax.ws.rs.ForbiddenException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

open class Entity {
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    open val id: String? get() = null

    /** Takes over the values submitted in that; each type names the properties that take part (see [apply]). */
    open fun updateFrom(that: Entity) {}
}

/** Access checks of a served object: reading needs canAccess, changing a property needs canUpdateProperty. */
interface Secured {
    fun canAccess(): Boolean

    fun canUpdate(): Boolean = canAccess()

    fun canUpdateProperty(property: KProperty1<*, *>): Boolean = canUpdate()
}

/** A resource whose JAX-RS methods answer with T. */
interface Resource<T>

/** The object of a request body: the fields the caller submitted. */
class SubmittedEntity(val fields: ObjectNode) : Entity()

/**
 * Sets the property of target to the value submitted for it in source, when one was submitted; a Secured target must
 * allow the property to change (else 403).
 */
fun <T : Any, V> apply(target: T, source: Entity, property: KMutableProperty1<T, V>) {
    val fields = (source as SubmittedEntity).fields
    if (!fields.has(property.name)) return
    if (target is Secured && !target.canUpdateProperty(property)) throw ForbiddenException()
    @Suppress("UNCHECKED_CAST")
    property.set(target, GapJson.read(fields[property.name], property.returnType) as V)
}
