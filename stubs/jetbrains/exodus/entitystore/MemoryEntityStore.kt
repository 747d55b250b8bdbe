// Stand-in for the host's entity store: entities held in memory, one lock serialising transactions.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.TransientEntity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

class MemoryEntityStore(private val readOnly: Boolean = false) : PersistentEntityStore {
    private val types = CopyOnWriteArrayList<String>()
    private val entities = ConcurrentHashMap<String, ConcurrentSkipListMap<Long, MemoryEntity>>()
    /**
     * One counter hands out local ids for every type, so the ids of one type skip numbers. The
     * Xodus store keeps a separate id sequence for each entity type.
     */
    private val nextId = AtomicLong()
    private val lock = ReentrantLock()

    /** Links whose source is deleted with its target: "sourceType.link". */
    val cascadeOnTargetDelete: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Links whose targets are deleted with their source: "sourceType.link". */
    val cascadeOnDelete: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Told of each created (true) or deleted (false) entity once the transaction that made the change has ended. */
    val changeListeners: MutableList<(Entity, Boolean) -> Unit> = CopyOnWriteArrayList()
    private val changes = ThreadLocal.withInitial { mutableListOf<Pair<Entity, Boolean>>() }

    /**
     * One lock makes transactions run one at a time, and nothing is rolled back. When the block
     * throws, its changes stay, and the finally step still reports them to the listeners once the
     * outermost call lets go of the lock. A DNQ transaction that fails is aborted with its changes
     * instead.
     */
    fun <T> transactional(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
            if (!lock.isHeldByCurrentThread) fireChanges()
        }
    }

    private fun changed(entity: Entity, added: Boolean) {
        changes.get().add(entity to added)
        if (!lock.isHeldByCurrentThread) fireChanges()
    }

    private fun fireChanges() {
        val done = changes.get().toList().also { changes.get().clear() }
        done.forEach { (entity, added) -> changeListeners.forEach { it(entity, added) } }
    }

    fun typeId(type: String): Int {
        if (!types.contains(type)) synchronized(types) { if (!types.contains(type)) types.add(type) }
        return types.indexOf(type)
    }

    fun newEntity(type: String): Entity {
        val entity = MemoryEntity(this, type, typeId(type), nextId.incrementAndGet())
        entities.computeIfAbsent(type) { ConcurrentSkipListMap() }[entity.localId] = entity
        changed(entity, true)
        return entity
    }

    fun getAll(type: String): List<Entity> = entities[type]?.values?.toList() ?: emptyList()

    fun getEntity(idString: String): Entity? {
        val (typeId, localId) = idString.split("-").map { it.toLong() }
        return entities[types.getOrNull(typeId.toInt())]?.get(localId)
    }

    private fun allEntities(): List<Entity> = entities.values.flatMap { it.values }

    internal fun remove(entity: MemoryEntity) {
        entities[entity.getType()]?.remove(entity.localId)
        for (other in allEntities()) {
            for ((name, targets) in (other as MemoryEntity).links) {
                if (entity in targets) {
                    targets.remove(entity)
                    if ("${other.getType()}.$name" in cascadeOnTargetDelete) other.delete()
                }
            }
        }
        for ((name, targets) in entity.links) {
            if ("${entity.getType()}.$name" in cascadeOnDelete) targets.forEach { it.delete() }
        }
        changed(entity, false)
    }

    override fun getEnvironment() = PersistentEntityStore.Environment { PersistentEntityStore.EnvironmentConfig { readOnly } }
}

class MemoryEntity(private val store: MemoryEntityStore, private val type: String, private val typeNumber: Int, val localId: Long) : TransientEntity {
    private val id: EntityId = object : EntityId {
        override fun getTypeId(): Int = typeNumber
        override fun getLocalId(): Long = this@MemoryEntity.localId
        override fun toString() = "$typeNumber-${this@MemoryEntity.localId}"
    }
    private val properties = ConcurrentHashMap<String, Comparable<*>>()
    private val blobs = ConcurrentHashMap<String, String>()
    internal val links = ConcurrentHashMap<String, CopyOnWriteArrayList<Entity>>()
    @Volatile private var removed = false

    override fun getId(): EntityId = id
    override fun toIdString(): String = id.toString()
    override fun getType(): String = type
    override fun getProperty(name: String) = properties[name]
    override fun setProperty(name: String, value: Comparable<*>?) {
        if (value == null) properties.remove(name) else properties[name] = value
    }
    override fun getBlobString(name: String) = blobs[name]
    override fun setBlobString(name: String, value: String?) {
        if (value == null) blobs.remove(name) else blobs[name] = value
    }
    override fun getLink(name: String) = links[name]?.firstOrNull()
    override fun setLink(name: String, target: Entity?) {
        links.remove(name)
        if (target != null) addLink(name, target)
    }
    override fun getLinks(name: String): List<Entity> = links[name]?.toList() ?: emptyList()
    override fun addLink(name: String, target: Entity) {
        links.computeIfAbsent(name) { CopyOnWriteArrayList() }.addIfAbsent(target)
    }
    override fun deleteLink(name: String, target: Entity) {
        links[name]?.remove(target)
    }
    override fun isRemoved() = removed
    override fun delete(): Boolean {
        if (removed) return false
        removed = true
        store.remove(this)
        return true
    }
    override fun compareTo(other: Entity) = compareValuesBy(this, other, { it.id.typeId }, { it.id.localId })
    override fun toString() = "$type[${toIdString()}]"
}
