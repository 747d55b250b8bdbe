package jetbrains.youtrack.notifications.gaprest

private object NotificationTemplateContentProvider :
    () -> NotificationTemplateContentItem {
    /**
     * Returns a new item on every call, and nothing is cached.
     */
    override fun invoke(): NotificationTemplateContentItem {
        return NotificationTemplateContentItem()
    }
}

/**
 * The delegate of a template's content, under the name the provider gives it.
 */
typealias NotificationTemplateContentItem = NotificationTemplateContentDelegate
