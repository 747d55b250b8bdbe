// Stand-in for the host's localisation API: the localizer bean as a top-level accessor.
package jetbrains.youtrack.api.l10n

import jetbrains.springframework.configuration.runtime.ServiceLocator

val localizer: YouTrackLocalizer
    get() = ServiceLocator.getBean("localizer") as YouTrackLocalizer
