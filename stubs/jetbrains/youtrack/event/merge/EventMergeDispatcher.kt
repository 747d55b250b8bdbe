// Stand-in for the host's event merges: records issue changes as stored events and hands each finished merge to every EventMergeConsumer bean.
package jetbrains.youtrack.event.merge

import jetbrains.charisma.event.EventMarker
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.event.persistent.XdEventType
import org.springframework.beans.factory.ObjectProvider

/**
 * Bean "eventMergeDispatcher". A change is recorded with [record] (the caller changes the entities
 * itself); the changes one author makes on one issue until [flush] form one merge. Both run under
 * the store's transaction lock, which also guards the pending changes.
 */
class EventMergeDispatcher(private val consumers: ObjectProvider<EventMergeConsumer>) {
    private val pending = LinkedHashMap<Pair<Entity, Entity>, MutableList<Event>>()

    /**
     * Records one event of [category] (a category name: created, summary, description, comments,
     * tags, votes, resolved, attachments, links, fields) on [member] of [target] (the issue unless
     * given). The first event of a merge is announced to the consumers with onMergeStart.
     */
    fun record(
        issue: Entity, author: Entity, category: String, member: String = category, target: Entity = issue,
        old: Any? = null, new: Any? = null, added: List<Entity> = emptyList(), removed: List<Entity> = emptyList(),
        marker: EventMarker? = null
    ): Event = DnqUtils.getTransientStore().transactional {
        val e = DnqUtils.getTransientStore().newEntity("PersistentEvent")
        e.setLink("issue", issue)
        e.setLink("author", author)
        e.setLink("target", target)
        e.setProperty("category", category)
        e.setProperty("memberName", member)
        e.setProperty("timestamp", System.currentTimeMillis())
        e.setProperty("marker", marker?.id ?: 0.toByte())
        e.setProperty("type", when {
            added.isNotEmpty() || removed.isNotEmpty() -> XdEventType.MODIFY_LINK
            category == "created" || target != issue && old == null -> XdEventType.CREATE
            else -> XdEventType.MODIFY_PROPERTY
        }.name)
        setValue(e, "oldValue", old)
        setValue(e, "newValue", new)
        added.forEach { e.addLink("added", it) }
        removed.forEach { e.addLink("removed", it) }
        val events = pending.getOrPut(issue to author) { mutableListOf() }
        val event = Event(e)
        events.add(event)
        e.setProperty("merge", events[0].id)
        if (events.size == 1) consumers.orderedStream().filter { it.isEnabled(issue) }.forEach { it.onMergeStart(e) }
        event
    }

    /** Ends every pending merge and hands it to the consumers enabled for its issue; returns the merges. */
    fun flush(): List<EventMerge> = DnqUtils.getTransientStore().transactional {
        val merges = pending.values.map { EventMerge(it) }
        pending.clear()
        for (merge in merges) {
            consumers.orderedStream().filter { it.isEnabled(merge.issue) }.forEach { it.onMerge(merge) }
        }
        merges
    }

    private fun setValue(e: Entity, name: String, value: Any?) {
        if (value is Entity) e.setLink(name, value) else e.setProperty(name, value as Comparable<*>?)
    }
}
