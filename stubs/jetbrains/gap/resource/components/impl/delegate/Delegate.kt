// Stand-in for the host's REST layer (gap): element resources whose object's properties are sub-resources.
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.components.impl.ReadOnlyEntity

/** An element that POST updates; its properties are its sub-resources. */
class SingleValueWithSubResources<T : Any>(val entity: T)

fun <T : Any> T.singleValueWithSubResources() = SingleValueWithSubResources(this)

/** A read-only element whose properties are its (read-only) sub-resources. */
class ReadOnlyEntityWithSubResources<T : Any>(entity: T) : ReadOnlyEntity<T>(entity)
