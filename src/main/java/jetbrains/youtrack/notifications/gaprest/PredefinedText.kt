package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.Entity

/**
 * A text a project's template can go back to: id "global" for the global custom template, "predefined" for the
 * template shipped with the module.
 */
open class PredefinedText(override val id: String? = null, open val text: String? = null) : Entity()
