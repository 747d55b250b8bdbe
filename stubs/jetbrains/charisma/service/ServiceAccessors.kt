// Stand-in for the host's service accessors: the user profile service and the predefined assignee field.
package jetbrains.charisma.service

import jetbrains.charisma.plugins.SuppliedField
import jetbrains.springframework.configuration.runtime.ServiceLocator

val userProfileService: UserProfileService get() = ServiceLocator.getBean("userProfileService") as UserProfileService

val issueAssignee: SuppliedField = SuppliedField("Assignee", "user[1]")
