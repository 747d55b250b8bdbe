package jetbrains.youtrack.notifications.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor
import jetbrains.youtrack.notifications.main.TemplateVariableTypes
import kotlin.reflect.KProperty1

/**
 * Without a descriptor, id, fileName and availableVariables throw; without a project, app-level
 * permissions decide access.
 */
class NotificationTemplate(@JsonIgnore val descriptor: AuxiliaryTemplateDescriptor? = null, @JsonIgnore val project: Project? = null) : DelegateProvider<Entity>(), Secured {

    val id: String
        get() = descriptor!!.id

    val fileName: String
        get() = descriptor!!.fileName

    val description: String
        get() = notificationTemplateManager.getTemplateDescription(fileName, project?.entity)

    var content: String by delegate { NotificationTemplateContentDelegate() }

    var overrided: Boolean by delegate { NotificationTemplateOverridedDelegate() }

    val availableVariables: Collection<TemplateVariable>
        get() = descriptor!!.availableVariables.map { TemplateVariable(it, TemplateVariableTypes.findTypeName(it)) }

    /**
     * With a project, both reading and writing need project update rights; otherwise
     * ADMIN_READ_APP or ADMIN_UPDATE_APP decides.
     */
    override fun canAccess(): Boolean =
        if (project != null) project.canUpdate() else hasPermission(loggedInUser, Permission.ADMIN_READ_APP)

    override fun canUpdate(): Boolean =
        if (project != null) project.canUpdate() else hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)

    override fun updateFrom(that: Entity) {
        // Content is applied before the override flag, so when both are applied, overrided = false
        // deletes the custom template just saved.
        apply(this, that, NotificationTemplate::content)
        apply(this, that, NotificationTemplate::overrided)
    }

    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
        return super.canUpdateProperty(property)
    }

}
