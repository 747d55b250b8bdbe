// Stand-in for the host's issue model: a user (entity "User"); its permission set, profiles and muted issues are
// read by UserImpl, GeneralUserProfile and NotificationsUserProfile from the same entity.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer)

    var login by xdRequiredStringProp()
    var fullName by xdRequiredStringProp()
    var email by xdStringProp()
    var jabberAccountName by xdStringProp()
    var banned by xdBooleanProp()
    val watchRules by xdLink0_N(XdWatchRule, onDelete = OnDeletePolicy.CASCADE)

    val visibleName: String get() = UserImpl().getVisibleName(entity)

    /** The user holds the permission in one of the projects. */
    fun hasPermissionInProject(permission: Permission, projects: Array<XdProject>) = projects.any { UserImpl.isPermitted(entity, permission, it.entity) }
}
