/*
 * Exposes NotificationSupplement as a single root REST resource at admin/notificationSupplement
 * and resolves its sub-resources through property delegates.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.Path

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource

@Path("admin/notificationSupplement")
class NotificationSupplementResource : SingletonRootEntityResource<NotificationSupplement>,
    DelegateBasedSubResourceGetter<NotificationSupplement> {
    override fun getBaseType() = NotificationSupplement::class
    /**
     * Each doGet call returns a new NotificationSupplement instance.
     */
    override fun doGet(): NotificationSupplement = NotificationSupplement()
}
