// Stand-in for the host's bridge between legacy persistent classes and the Xd entity layer.
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryEntityStore
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import java.lang.reflect.ParameterizedType

object LegacyStoreContainer : StoreContainer {
    override lateinit var store: MemoryEntityStore
}

/** An Xd type whose methods live in a legacy persistent class named <Type>Impl. */
abstract class XdLegacyEntityType<Impl : Any, T : XdEntity> : XdEntityType<T>(LegacyStoreContainer) {
    override val entityType: String =
        ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>).simpleName.removeSuffix("Impl")

    init {
        XdModel.types[entityType] = this
    }

    val mpsType: Impl get() = DnqUtils.getPersistentClassInstance(null, entityType)

    override fun newEntity(): Entity = (mpsType as BasePersistentClassImpl).construct(entityType)
}

/** Drops what a rollback changed in the current transaction; the rollback stand-in works on copies and changes nothing. */
fun revert() {}
