/*
 * A REST resource that previews a notification template against data built from a chosen issue.
 * updateFrom first applies issueId, whose delegate checks read access and stores the issue on the
 * shared test-data builder, and then applies the template. With a template present it renders the
 * template as the logged-in user and fills output and error; with no template it clears both.
 * Access requires project-update or admin-read permission.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.notifications.controller.TemplatePreviewException
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import kotlin.reflect.KProperty

open class NotificationPreview : SingletonEntity(), Secured {

  var issueId: String? by nullableDelegate<String> { issueIdDelegate }

  open var template: NotificationTemplate? by nullableDelegate<NotificationTemplate?>()

  var output: String? = null
  var error: String? = null

  override fun updateFrom(that: Entity) {
    // issueId goes before template so the builder already holds the chosen issue when test data is
    // created below.
    apply(this, that, NotificationPreview::issueId)
    apply(this, that, NotificationPreview::template)
    val template = template
    when {
      template != null -> {
        // generate new output
        with(template) {
          val rootMap = try {
            // Missing test data for this template is reported as a field error against issueId,
            // carrying the builder's message.
            previewTestDataBuilder.createTestData(fileName).rootMap
          } catch (e: IllegalArgumentException) {
            throw FieldException(
              "issueId", NotificationPreview::class.java,
              "not-enough-test-data", "${e.message}"
            )
          }
          try {
            val user = loggedInUser
            val manager = principalManager
            try {
              // The user is the temporary server principal only during rendering, and finally
              // clears it even if render throws.
              manager.setTemporaryServerPrincipal(user)
              output = previewTemplateRenderer.render(null, fileName, content, rootMap)
            } finally {
              manager.unsetTemporaryServerPrincipal()
            }
            error = null
          } catch (e: TemplatePreviewException) {
            // The preview error is not rethrown: its message becomes output and its detail becomes
            // error, so the response still carries a result.
            output = e.message
            error = e.error
          }
        }
      }
      else -> {
        output = null
        error = null
      }
    }
  }

  override fun canAccess(): Boolean {
    return hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
        || hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
  }

  companion object {
    val issueIdDelegate = object : PropertyDelegate<NotificationPreview, String?>() {
      override fun getValue(thisRef: NotificationPreview, property: KProperty<*>): String? {
        return previewTestDataBuilder.issue?.toXd<XdIssue>()?.idReadable
      }

      override fun setValue(thisRef: NotificationPreview, property: KProperty<*>, value: String?) {
        val id = value?.trim()
        // Whitespace is trimmed before lookup, but both error messages quote the value as it was
        // received.
        val issue = XdIssue.findById(id)
        when {
          issue != null -> {
            // For an issue the user cannot read, the throw comes before the assignment, so the
            // builder keeps its previous issue.
            if (!issue.isAccessible(Operation.PRIVATE_READ)) {
              throw LocalizedFieldException(
                "issueId",
                NotificationPreview::class.java,
                "forbidden-argument",
                "NotificationPreview.you_have_no_permissions_to_read_issue_with_id",
                value
              )
            }
            previewTestDataBuilder.issue = issue.entity
          }
          else -> throw LocalizedFieldException(
            "issueId",
            NotificationPreview::class.java,
            "illegal-argument",
            "NotificationPreview.could_not_find_issue_with_id",
            value
          )
        }
      }
    }
  }

}
