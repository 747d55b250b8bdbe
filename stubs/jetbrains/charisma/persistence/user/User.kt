// Stand-in for the host's REST model: a user served as a REST object (id and login).
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

open class User : XdDatabaseEntity() {
    open val login: String? get() = entity.getProperty("login") as String?
}
