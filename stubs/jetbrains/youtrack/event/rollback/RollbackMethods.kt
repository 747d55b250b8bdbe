// Stand-in for the host's event history: an issue as it was at an event or a time, by undoing the later changes of its own members.
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdEventType

/**
 * The result is a copy that reads through to the stored issue, except for the members the undone
 * events changed; the stored issue itself is never changed. With nothing to undo it is the issue.
 */
object RollbackMethods {
    fun revertToStateAfter(issue: Entity, event: Entity): Entity = revert(issue) { it.id > event.id.localId }

    fun revertToStateBefore(issue: Entity, event: Entity): Entity = revert(issue) { it.id >= event.id.localId }

    fun revertToStateAfterTime(issue: Entity, time: Long): Entity = revert(issue) { it.timestamp > time }

    fun revertToStateBeforeTime(issue: Entity, time: Long): Entity = revert(issue) { it.timestamp >= time }

    private fun revert(issue: Entity, undo: (Event) -> Boolean): Entity {
        val events = ConvertionUtils.getIssueEvents(issue).filter {
            issue == it.target && it.primaryEntity.getProperty("type") != XdEventType.CREATE.name && undo(it)
        }
        if (events.isEmpty()) return issue
        val copy = RevertedEntity(issue)
        for (e in events.asReversed()) {
            val member = e.memberName
            val old = e.oldPropertyValue
            when {
                e.addedLinks.isNotEmpty() || e.removedLinks.isNotEmpty() -> {
                    e.addedLinks.forEach { copy.deleteLink(member, it) }
                    e.removedLinks.forEach { copy.addLink(member, it) }
                }
                old is Entity || e.newPropertyValue is Entity -> copy.setLink(member, old as Entity?)
                issue.getBlobString(member) != null -> copy.setBlobString(member, old as String?)
                else -> copy.setProperty(member, old as Comparable<*>?)
            }
        }
        return copy
    }
}

/** An issue with some members set back; equal to the issue it copies. */
private class RevertedEntity(private val origin: Entity) : Entity by origin {
    private val properties = HashMap<String, Comparable<*>?>()
    private val blobs = HashMap<String, String?>()
    private val links = HashMap<String, MutableList<Entity>>()

    override fun getProperty(name: String): Comparable<*>? = if (name in properties) properties[name] else origin.getProperty(name)
    override fun setProperty(name: String, value: Comparable<*>?) {
        properties[name] = value
    }

    override fun getBlobString(name: String): String? = if (name in blobs) blobs[name] else origin.getBlobString(name)
    override fun setBlobString(name: String, value: String?) {
        blobs[name] = value
    }

    private fun own(name: String) = links.getOrPut(name) { origin.getLinks(name).toMutableList() }
    override fun getLinks(name: String): List<Entity> = links[name]?.toList() ?: origin.getLinks(name)
    override fun getLink(name: String): Entity? = getLinks(name).firstOrNull()
    override fun setLink(name: String, target: Entity?) {
        links[name] = listOfNotNull(target).toMutableList()
    }
    override fun addLink(name: String, target: Entity) {
        if (target !in own(name)) own(name).add(target)
    }
    override fun deleteLink(name: String, target: Entity) {
        own(name).remove(target)
    }

    override fun equals(other: Any?) = other === this || other == origin || other is RevertedEntity && other.origin == origin
    override fun hashCode() = origin.hashCode()
    override fun toString() = "$origin (reverted)"
}
