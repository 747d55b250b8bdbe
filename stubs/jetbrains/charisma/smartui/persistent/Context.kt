// Stand-in for the host's search context: the user and the issue limit a search runs with.
package jetbrains.charisma.smartui.persistent

import jetbrains.exodus.entitystore.Entity

class Context(val user: Entity? = null, val limit: Int = Int.MAX_VALUE)
