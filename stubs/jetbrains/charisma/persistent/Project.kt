// Stand-in for the host's REST model: a project served as a REST object; whether the signed-in user may update it.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

open class Project : XdDatabaseEntity() {
    fun canUpdate(): Boolean = UserImpl.isPermitted(loggedInUser, Permission.UPDATE_PROJECT, entity)
}
