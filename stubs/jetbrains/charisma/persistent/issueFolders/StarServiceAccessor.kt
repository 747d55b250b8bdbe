// Stand-in for the host's issue folder accessors: the star service.
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.smartui.watchFolder.StarService
import jetbrains.springframework.configuration.runtime.ServiceLocator

val starService: StarService get() = ServiceLocator.getBean("starService") as StarService
