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
