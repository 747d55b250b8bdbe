/*
 * Lists the same templates as the admin endpoint, but each is bound to the given project. Each
 * element is a read-only entity with extra getters that pass that project to the template for
 * body, texts, owner and existence.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

class ProjectNotificationTemplatesResourceInvoke1(private val item: Project) : SequenceGetter<NotificationTemplate> {
  override val all: Sequence<NotificationTemplate>
    get() = notificationRootGroup.allTemplates.map { NotificationTemplate(it, item) }.asSequence()

  override fun getElementResource(element: NotificationTemplate): Any = object : ReadOnlyEntity<NotificationTemplate>(element) {
    fun getDefaultEmailMessageBody(): String? {
      return element.getDefaultEmailMessageBody(item)
    }

    fun getPredefinedTexts(): List<PredefinedText>? {
      return element.getPredefinedTexts(item)
    }

    fun getOwnerId(): String? {
      return element.getOwnerId(item)
    }

    // True if the project has any recipient, or if the template has no owner there. An owned
    // template with no recipients gives false.
    fun getExists(): Boolean? {
      return element.isAnyRecipient(item) || !element.hasOwner(item)
    }
  }
}
