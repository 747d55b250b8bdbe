/*
 * Adapts a NotificationGroup into a REST entity whose every property reads straight through to the
 * wrapped group on each access, so nothing is cached. Subgroups and templates are wrapped fresh on
 * every read. The group object is hidden from JSON, and access needs either of two permissions.
 */
package jetbrains.youtrack.notifications.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.notifications.main.NotificationGroup

open class NotificationTemplateGroup(@JsonIgnore val group: NotificationGroup) : Entity(), Secured {

    override val id: String get() = group.getId()

    open val name: String get() = group.getName()

    open val path: String get() = group.getPath()

    open val title: String get() = group.getTitle()

    open val description: String? get() = group.getDescription()

    open val enabled: Boolean get() = group.isEnabled()

    open val customizable: Boolean get() = group.getCustomizable()

    /**
     * Builds new wrappers on each read, so nested groups carry the same permission check.
     */
    open val subgroups: Collection<NotificationTemplateGroup> get() = group.getSubgroups().map { NotificationTemplateGroup(it) }

    /**
     * Stays null, not empty, when the group reports no templates.
     */
    open val templates: Collection<NotificationTemplate>? get() = group.getTemplates()?.map { NotificationTemplate(it) }

    /**
     * Either permission alone grants access.
     */
    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.UPDATE_PROJECT) || loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }
}
