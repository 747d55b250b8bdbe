// Stand-in for the host's main module accessors: the domain name, the notification job processor and the principal manager.
package jetbrains.charisma.main

import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator

/** The name of this server's domain: the configuration parameter host.domain.name, else "default". */
val domainName: String get() = ConfigurationParameter.getParameter("host.domain.name") ?: "default"

val notificationJobProcessor: JobProcessor get() = ServiceLocator.getBean("notificationJobProcessor") as JobProcessor

val principalManager: PrincipalManager get() = ServiceLocator.getBean("principalManager") as PrincipalManager
