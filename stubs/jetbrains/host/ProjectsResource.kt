// Stand-in for the host's project REST resource: the projects by id, each with its notification templates under
// admin/projects/<id>/notificationTemplates.
package jetbrains.host

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.notifications.gaprest.ProjectNotificationTemplatesResourceInvoke1
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asSequence
import javax.ws.rs.Path

@Path("admin/projects")
class ProjectsResource : SequenceGetter<Project> {
    override val all get() = XdProject.all().asSequence().map { XodusDatabase.wrap(Project::class.java, it.entity) }

    override fun getElementResource(element: Project): Any = object : ReadOnlyEntity<Project>(element) {
        fun getNotificationTemplates() = ProjectNotificationTemplatesResourceInvoke1(element)
    }
}
