/*
 * Looks up the custom field type manager bean by name on every access and casts it; a bean of
 * another type makes the cast throw.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.plugins.CustomFieldTypeManager
import jetbrains.springframework.configuration.runtime.ServiceLocator

internal val customTypesManager: CustomFieldTypeManager get() = ServiceLocator.getBean("customTypesManager") as CustomFieldTypeManager
