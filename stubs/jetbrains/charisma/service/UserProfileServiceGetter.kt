// Stand-in for the host's service accessors: the user profile service in function form.
package jetbrains.charisma.service

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getUserProfileService(): UserProfileService = ServiceLocator.getBean("userProfileService") as UserProfileService
