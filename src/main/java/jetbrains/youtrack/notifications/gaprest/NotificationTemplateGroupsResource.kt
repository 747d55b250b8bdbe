/*
 * Serves the admin endpoint listing only the root notification group's direct subgroups as wrapped
 * entities, and returns each element as a read-only resource.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.Path

import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

@Path("admin/notificationTemplateGroups")
class NotificationTemplateGroupsResource : SequenceGetter<NotificationTemplateGroup> {
  override val all: Sequence<NotificationTemplateGroup>
    get() = notificationRootGroup.subgroups.map { NotificationTemplateGroup(it) }.asSequence()

  override fun getElementResource(element: NotificationTemplateGroup): Any = ReadOnlyEntity(element)
}
