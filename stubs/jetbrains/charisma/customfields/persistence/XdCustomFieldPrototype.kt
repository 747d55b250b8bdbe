// Stand-in for the host's custom fields: a field prototype (entity "CustomFieldPrototype") with its name (also the
// id under which issues keep its values) and type name.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var typeName by xdRequiredStringProp()

    val type: CustomFieldType get() = CustomFieldType.forName(typeName)
}
