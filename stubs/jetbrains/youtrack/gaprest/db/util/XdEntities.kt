// Stand-in for the host's REST database helpers: turning stored entities into their Xd wrappers.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdModel

/** An entity becomes its Xd wrapper when its type has one; anything else is returned as it is. */
fun toXdEntity(value: Any): Any = (value as? Entity)?.let { XdModel.types[it.type]?.wrap(it) } ?: value
