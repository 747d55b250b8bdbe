// Stand-in for the host's legacy entity API: an entity's legacy persistent class.
package jetbrains.dnq.lang

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

fun Entity.asPersistentClass(): Any = DnqUtils.getPersistentClassInstance<Any>(this, type)
