package jetbrains.youtrack.notifications.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.notifications.controller.CompositeLocalizedPredefinedTemplatesLoader
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor
import jetbrains.youtrack.notifications.main.TemplateVariableTypes
import jetbrains.youtrack.notifications.notifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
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

    /**
     * For an email body template, the content it falls back to in the project when the project's own version is
     * dropped: the global one. Other templates have none.
     */
    fun getDefaultEmailMessageBody(p: Project): String? =
        if (fileName.removeSuffix(".ftl").endsWith(NotificationComponentType.EMAIL_BODY.suffix()))
            notificationTemplateManager.getTemplateContentOtherwiseCreateStub(fileName, null)
        else null

    /**
     * The texts the project's template can go back to: the global custom one when there is one, then the one shipped
     * with the module when there is one.
     */
    fun getPredefinedTexts(p: Project): List<PredefinedText>? = listOfNotNull(
        notificationTemplateManager.findCustomNotificationTemplate(fileName, null)
            ?.let { PredefinedText("global", PrimitiveAssociationSemantics.getBlobAsString(it, "content")) },
        CompositeLocalizedPredefinedTemplatesLoader().loadContent(fileName, "utf-8")?.let { PredefinedText("predefined", it) })

    /**
     * The id of the project when it has its own version of the template; null when the global one applies there.
     */
    fun getOwnerId(p: Project): String? =
        notificationTemplateManager.findCustomNotificationTemplate(fileName, p.entity)?.let { p.entity.toIdString() }

    fun hasOwner(p: Project): Boolean = getOwnerId(p) != null

    /**
     * True when someone has been notified about an issue of the project.
     */
    fun isAnyRecipient(p: Project): Boolean =
        XdIssue.all().asSequence().any { it.entity.getLink("project") == p.entity && !it.notifiedUsers.isEmpty() }

}
