// Stand-in for the host's model accessors: the current user, the signed-in user, the predefined link types and the
// notification settings.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.XdNotificationsConfig

val currentUser: CurrentUserProvider get() = ServiceLocator.getBean("currentUser") as CurrentUserProvider

val loggedInUser: Entity get() = currentUser.get()

val issueLinkTypeAux: IssueLinkTypeAux = IssueLinkTypeAux()

val notificationsConfig: Entity get() = XdNotificationsConfig.get().entity

val xdNotificationsConfig: XdNotificationsConfig get() = XdNotificationsConfig.get()
