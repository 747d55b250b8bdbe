// Stand-in for the host's workflow wrappers: wraps entities so templates read their Xd type's properties, the
// model plugins' extension properties and the stored values by name, and call the Xd type's or the legacy
// persistent class's methods.
package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.database.exceptions.EntityRemovedException
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.jvmErasure

class ValueResolver {
    private val members = ConcurrentHashMap<KClass<*>, Members>()

    fun wrapEntity(entity: Entity): EntityWrapper = Wrapped(entity)

    /** Entities come back wrapped, queries and collections of entities as sequences of wrapped entities. */
    private fun resolve(value: Any?): Any? = when {
        value is XdEntity -> wrapEntity(value.entity)
        value is Entity -> wrapEntity(value)
        value is XdQuery<*> -> EntitySequence(value.entityIterable)
        value is Iterable<*> && value.any() && value.all { it is Entity || it is XdEntity } ->
            EntitySequence(value.map { if (it is XdEntity) it.entity else it as Entity })
        else -> value
    }

    private class Members(type: KClass<*>) {
        val properties = type.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.associateBy { it.name }
        val functions = type.memberFunctions.filter { it.visibility == KVisibility.PUBLIC && it.name !in HIDDEN }.groupBy { it.name }
    }

    private inner class EntitySequence(val entities: Iterable<Entity>) : WorkflowSequence {
        override fun iterator(): MutableIterator<EntityWrapper> = entities.mapTo(mutableListOf()) { wrapEntity(it) }.iterator()
        override fun get(index: Int): EntityWrapper = wrapEntity(entities.elementAt(index))
        override fun toString() = joinToString(", ")
    }

    private inner class Wrapped(private val entity: Entity) : EntityWrapper {
        private val xd: XdEntity? = XdModel.types[entity.type]?.wrap(entity)
        private val own = xd?.let { members.computeIfAbsent(it::class) { type -> Members(type) } }

        override fun getEntity() = entity

        @Suppress("UNCHECKED_CAST")
        private fun property(name: String): KProperty1<Any, *>? = (own?.properties?.get(name)
            ?: XdModel.plugins.flatMap { it.typeExtensions }.firstOrNull {
                it.name == name && (it.parameters[0].type.classifier as KClass<*>).isInstance(xd)
            }) as KProperty1<Any, *>?

        private fun stored(name: String): Any? = entity.getProperty(name) ?: entity.getBlobString(name)
            ?: entity.getLinks(name).let { if (it.size > 1) it else it.firstOrNull() }

        private fun legacyMethods(name: String): List<Method> =
            DnqUtils.getPersistentClassInstance<Any?>(entity, entity.type)?.javaClass?.methods?.filter {
                it.name == name && it.parameterCount > 0 && it.parameterTypes.last() == Entity::class.java
            } ?: emptyList()

        override fun hasProperty(name: String) = property(name) != null || stored(name) != null

        override fun get(name: String): Any? {
            if (entity.isRemoved) throw EntityRemovedException(entity)
            val property = property(name)
            return resolve(if (property != null) property.get(xd!!) else stored(name))
        }

        override fun hasMethod(name: String) = own?.functions?.containsKey(name) == true || legacyMethods(name).isNotEmpty()

        override fun invoke(name: String) = invoke(name, emptyArray())

        override fun invoke(name: String, args: Array<Any?>): Any? {
            if (entity.isRemoved) throw EntityRemovedException(entity)
            val function: KFunction<*>? = own?.functions?.get(name)?.firstOrNull { it.parameters.size == args.size + 1 }
            if (function != null) {
                val values = args.mapIndexed { i, arg -> argument(arg, function.parameters[i + 1].type.jvmErasure.java) }
                return resolve(function.call(xd, *values.toTypedArray()))
            }
            val method = legacyMethods(name).firstOrNull { it.parameterCount == args.size + 1 }
                ?: throw IllegalArgumentException("${entity.type} has no method $name with ${args.size} arguments")
            val values = args.mapIndexed { i, arg -> argument(arg, method.parameterTypes[i]) } + entity
            return resolve(method.invoke(DnqUtils.getPersistentClassInstance(entity, entity.type), *values.toTypedArray()))
        }

        /** A template argument as the parameter wants it: wrapped entities unwrapped, numbers narrowed. */
        private fun argument(value: Any?, type: Class<*>): Any? {
            val target = type.kotlin.javaObjectType
            return when {
                value is Wrapped && XdEntity::class.java.isAssignableFrom(type) -> value.xd
                value is Wrapped && type.isInstance(value.entity) -> value.entity
                value is EntitySequence && type.isAssignableFrom(List::class.java) -> value.entities.toList()
                value is Number && target == Integer::class.java -> value.toInt()
                value is Number && target == java.lang.Long::class.java -> value.toLong()
                value is Number && target == java.lang.Double::class.java -> value.toDouble()
                else -> value
            }
        }

        /** The entity's presentation: its first present name-like property, else its id. */
        override fun toString() =
            PRESENTATION.firstOrNull { hasProperty(it) && get(it) != null }?.let { get(it).toString() } ?: entity.toString()
    }

    private companion object {
        val HIDDEN = (Any::class.memberFunctions + XdEntity::class.memberFunctions).map { it.name }.toSet()
        val PRESENTATION = listOf("visibleName", "presentation", "name", "idReadable", "login")
    }
}
