// Stand-in for the host's entity store queries: conditions evaluated on each entity in memory.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean

    open fun apply(source: Iterable<Entity>): List<Entity> = source.filter { !it.isRemoved && matches(it) }
}

class PropertyEqual(private val name: String, private val value: Any?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) == value
}

class LinkEqual(private val name: String, private val target: Entity?) : NodeBase() {
    override fun matches(entity: Entity) = if (target == null) entity.getLinks(name).isEmpty() else target in entity.getLinks(name)
}

class LinkNotNull(private val name: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLinks(name).isNotEmpty()
}

/** Matches entities whose link leads to an entity matching the decorated condition. */
class LinksEqualDecorator(private val name: String, private val decorated: NodeBase, private val linkEntityType: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLinks(name).any { decorated.matches(it) }
}

class And(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
}

class Or(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
}

class UnaryNot(private val node: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = !node.matches(entity)
}

/**
 * Sorts (keeps every entity) by the [propertyName] of the [enumType] entity each one links to by [linkName]; entities
 * without that link come last. [source] is the node whose result is sorted, null for the given entities.
 */
class SortByLinkProperty(
    private val source: NodeBase?, enumType: String, private val propertyName: String,
    private val linkName: String, private val ascending: Boolean
) : NodeBase() {
    override fun matches(entity: Entity) = source?.matches(entity) ?: true

    override fun apply(source: Iterable<Entity>): List<Entity> {
        val (linked, unlinked) = super.apply(source).partition { it.getLink(linkName) != null }
        val byValue = compareBy<Entity> { it.getLink(linkName)!!.getProperty(propertyName) }
        return linked.sortedWith(if (ascending) byValue else byValue.reversed()) + unlinked
    }
}
