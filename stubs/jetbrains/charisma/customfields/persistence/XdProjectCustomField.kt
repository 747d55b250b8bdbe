// Stand-in for the host's custom fields: a field prototype attached to a project (entity "ProjectCustomField"), and
// the lookup of a project's field by prototype.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.customfields.FieldColor
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink1

class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", LegacyStoreContainer)

    var project by xdLink1(XdProject)
    var prototype by xdLink1(XdCustomFieldPrototype)

    fun getColor(issue: XdIssue): FieldColor =
        DnqUtils.getPersistentClassInstance<ProjectCustomFieldImpl>(entity, "ProjectCustomField").getColor(issue.entity, entity)
}

fun XdProject.getProjectCustomField(prototype: XdCustomFieldPrototype): XdProjectCustomField? =
    XdProjectCustomField.all().asSequence().firstOrNull { it.project == this && it.prototype == prototype }
