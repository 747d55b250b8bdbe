/*
 * Serves the admin endpoint listing every template under the root notification group, not only
 * direct children. Each template is wrapped without a project.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.Path

import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources

@Path("admin/notificationTemplates")
class NotificationTemplatesResource : SequenceGetter<NotificationTemplate> {

  override val all: Sequence<NotificationTemplate>
    get() = notificationRootGroup.allTemplates.map { NotificationTemplate(it) }.asSequence()

  /**
   * Unlike the groups endpoint, elements are exposed with sub-resources rather than read-only.
   */
  override fun getElementResource(element: NotificationTemplate): SingleValueWithSubResources<NotificationTemplate> =
    element.singleValueWithSubResources()
}
