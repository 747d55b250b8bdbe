// Stand-in for the host's REST layer over the store: a REST object that serves one store entity (id = its id string).
package jetbrains.youtrack.gaprest.db.util

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity

open class XdDatabaseEntity : jetbrains.gap.resource.Entity() {
    @get:JsonIgnore
    lateinit var entity: Entity

    @get:JsonIgnore
    open val xdEntity: XdEntity get() = toXdEntity(entity) as XdEntity

    override val id: String get() = entity.toIdString()
}
