// Stand-in for the host's main module accessors: the principal manager in function form.
package jetbrains.charisma.main

import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getPrincipalManager(): PrincipalManager = ServiceLocator.getBean("principalManager") as PrincipalManager
