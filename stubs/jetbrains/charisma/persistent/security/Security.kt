// Stand-in for the host's security checks: whether a user holds a permission (in any project).
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission

fun hasPermission(user: Entity?, permission: Permission): Boolean = UserImpl.isPermitted(user, permission, null)

@JvmName("userHasPermission")
fun Entity?.hasPermission(permission: Permission): Boolean = UserImpl.isPermitted(this, permission, null)
