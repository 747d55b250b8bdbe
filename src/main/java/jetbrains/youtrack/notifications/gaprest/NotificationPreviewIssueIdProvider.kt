/*
 * Supplies NotificationPreview's own issue id property delegate through a function-object provider
 * that returns it on each call.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.metadata.PropertyDelegate

private object NotificationPreviewIssueIdProvider : () -> PropertyDelegate<NotificationPreview, String?> {
    override fun invoke(): PropertyDelegate<NotificationPreview, String?> = NotificationPreview.issueIdDelegate
}
