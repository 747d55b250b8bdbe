// Stand-in for the host's workflow wrappers: hands out the value resolver, one for every entity type.
package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.entitystore.Entity

class ValueResolverFactory {
    val valueResolver = ValueResolver()

    fun getValueResolver(entity: Entity): ValueResolver = valueResolver
}
