/*
 * Turns notification content into indented JSON text with one shared Jackson writer that has
 * Kotlin support. The input is either a notification's root map or already rendered reason,
 * header, subject and body strings. Two extension helpers are also provided: one reads any value
 * as a string with an empty fallback, and one maps a named value to a JSON value class picked by
 * the entity type it holds.
 */
package jetbrains.youtrack.notifications.sending

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdRemovedCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.event.adapter.NamedValue
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import mu.KLogging

internal object PersistentNotificationDataSerializer : KLogging() {

    private val attachment = XdIssueAttachment.entityType
    private val issue = XdIssue.entityType
    private val sprint = "Sprint"
    private val customFieldPrototype = XdCustomFieldPrototype.entityType
    private val removedFieldPrototype = XdRemovedCustomFieldPrototype.entityType
    private val workItem = "IssueWorkItem"

    /**
     * Built once and reused by both serialize overloads; Jackson ObjectWriter instances are
     * immutable, so sharing one across calls needs no per-call setup.
     */
    private val writer = ObjectMapper()
            .registerModule(KotlinModule())
            .configure(SerializationFeature.INDENT_OUTPUT, true)
            .writer()

    fun serialize(data: NotificationData): String = writer.writeValueAsString(NotificationJSON(data.rootMap))

    fun serialize(reason: NotificationReason?, header: String?, subject: String?, body: String?): String = writer.writeValueAsString(PreRenderedNotificationJSON(reason, header, subject, body))


    /**
     * Any value that is not a String, including null, yields the empty string, so callers never
     * get null back.
     */
    internal fun Any?.getStr(): String {
        return (this as? String) ?: ""
    }

    internal fun NamedValue<*>.getAsValue() : Value {

        val value = this.value
        val name = this.name ?: ""

        // Entities are matched on their type name, e.g. an attachment entity becomes an attachment
        // value carrying its id string. Unknown entity types fall back to a generic entity value
        // with the id, and non-entity values keep only the name. Live and removed custom field
        // prototypes both map to CustomFieldJSON, which receives the whole named value and not
        // just its name.
        return when (value) {
            is Entity -> {
                when (value.type) {
                    attachment -> AttachmentJSON(name, value.toIdString())
                    issue -> PartialIssueJSON(name, value)
                    sprint -> SprintJSON(name, value)
                    customFieldPrototype -> CustomFieldJSON(this, value)
                    removedFieldPrototype -> CustomFieldJSON(this, value)
                    workItem -> WorkItemJSON(name, value)
                    else -> EntityValueJSON(name, value.toIdString())
                }
            }
            else -> ValueJSON(name)
        }

    }
}
