package jetbrains.youtrack.notifications.slack

import jetbrains.gap.resource.Entity

/**
 * The Slack application URL, or after binding the URL Slack redirects to.
 */
open class SlackUrl(open val url: String? = null) : Entity()
