// Stand-in for the host's Kotlin entity layer (Xd): a typed wrapper over a store entity.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryEntityStore
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.jvm.javaField

abstract class XdEntity(open val entity: Entity) {
    val entityId get() = entity.id
    val isRemoved get() = entity.isRemoved

    /** Runs once when the entity is created through its type's new{}. */
    open fun constructor() {}

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.toIdString()})"
}

interface StoreContainer {
    val store: MemoryEntityStore
}

abstract class XdEntityType<T : XdEntity>(val storeContainer: StoreContainer) {
    abstract val entityType: String

    private val constructor by lazy { javaClass.enclosingClass.getConstructor(Entity::class.java) }

    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T = constructor.newInstance(entity) as T

    protected open fun newEntity(): Entity = storeContainer.store.newEntity(entityType)

    /**
     * This stub opens a transaction of its own, whereas dnq creates the entity in the thread's
     * current transaction and throws when there is none.
     */
    fun new(init: T.() -> Unit = {}): T = storeContainer.store.transactional {
        wrap(newEntity()).apply {
            constructor()
            init()
        }
    }

    fun all() = kotlinx.dnq.query.XdQuery(this) { storeContainer.store.getAll(entityType) }
}

abstract class XdNaturalEntityType<T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer) : XdEntityType<T>(storeContainer) {
    override val entityType = entityType ?: javaClass.enclosingClass.simpleName.removePrefix("Xd")

    init {
        XdModel.types[this.entityType] = this
    }
}

interface XdModelPlugin {
    val typeExtensions: List<KProperty1<out XdEntity, *>>
}

object XdModel {
    val types = java.util.concurrent.ConcurrentHashMap<String, XdEntityType<*>>()
    val plugins = mutableListOf<XdModelPlugin>()

    /** Registers a plugin: its extension properties' delegates record their links with the store. */
    fun registerPlugin(plugin: XdModelPlugin) {
        plugins.add(plugin)
        plugin.typeExtensions.forEach { it.javaField?.apply { isAccessible = true }?.get(null) }
    }

    fun typeOf(entity: Entity): XdEntityType<*> = types[entity.type] ?: throw IllegalStateException("No Xd type for ${entity.type}")
}

/**
 * An entity type missing from XdModel falls back to T's companion in this stub, whereas dnq throws
 * for an unregistered entity type.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T : XdEntity> Entity.toXd(): T =
    (XdModel.types[type] ?: T::class.companionObjectInstance as XdEntityType<*>).wrap(this) as T
