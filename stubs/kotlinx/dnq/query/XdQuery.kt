// Stand-in for the host's Kotlin entity layer (Xd): queries over the entities of a type, evaluated in memory.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlin.reflect.KProperty1

/**
 * Every read here runs the source again and filters, sorts and matches the entities in memory,
 * unlike Xodus-DNQ, where the entity store runs the query.
 */
open class XdQuery<T : XdEntity>(val entityType: XdEntityType<T>, private val source: () -> Iterable<Entity>) {
    val entityIterable: Iterable<Entity> get() = source().filter { !it.isRemoved }
}

class XdMutableQuery<T : XdEntity>(entityType: XdEntityType<T>, private val owner: Entity, private val link: String) :
    XdQuery<T>(entityType, { owner.getLinks(link) }) {
    fun add(value: T) = owner.addLink(link, value.entity)
    fun remove(value: T) = owner.deleteLink(link, value.entity)
    fun clear() = owner.getLinks(link).forEach { owner.deleteLink(link, it) }
}

/** A condition on one Xd property, checked against each entity. */
class XdPropertyNode(private val property: KProperty1<*, *>, private val value: Any?) : NodeBase() {
    @Suppress("UNCHECKED_CAST")
    override fun matches(entity: Entity) = (property as KProperty1<XdEntity, *>).get(XdModel.typeOf(entity).wrap(entity)) == value
}

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T?): NodeBase = XdPropertyNode(this, value)

infix fun <T> T?.eq(value: T?) = this == value
infix fun <T : Comparable<T>> T?.lt(value: T) = this != null && this < value
infix fun <T : Comparable<T>> T?.gt(value: T) = this != null && this > value
infix fun <T : Comparable<T>> T?.ge(value: T) = this != null && this >= value

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { entityType.wrap(it) }
fun <T : XdEntity> XdQuery<T>.toList() = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.first() = asSequence().first()
fun <T : XdEntity> XdQuery<T>.firstOrNull() = asSequence().firstOrNull()
fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase) = query(node).firstOrNull()
fun <T : XdEntity> XdQuery<T>.isEmpty() = !entityIterable.iterator().hasNext()
fun <T : XdEntity> XdQuery<T>.size() = entityIterable.count()
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?) = entity != null && entity.entity in entityIterable

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase) = XdQuery(entityType) { entityIterable.filter { node.matches(it) } }
fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase) = all().query(node)

fun <T : XdEntity> XdQuery<T>.filter(clause: (T) -> Boolean) =
    XdQuery(entityType) { entityIterable.filter { clause(entityType.wrap(it)) } }
fun <T : XdEntity> XdEntityType<T>.filter(clause: (T) -> Boolean) = all().filter(clause)

fun <T : XdEntity, V : Comparable<V>> XdQuery<T>.sortedBy(property: KProperty1<T, V?>, asc: Boolean = true) = XdQuery(entityType) {
    val sorted = entityIterable.sortedWith(compareBy { property.get(entityType.wrap(it)) })
    if (asc) sorted else sorted.reversed()
}

fun <T : XdEntity> Iterable<Entity>?.asQuery(entityType: XdEntityType<T>) = XdQuery(entityType) { this ?: emptyList() }
fun <T : XdEntity> XdEntityType<T>.emptyQuery() = XdQuery(this) { emptyList() }
@JvmName("emptyQueryOf")
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>) = entityType.emptyQuery()
