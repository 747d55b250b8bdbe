/*
 * Turns one custom-field change event into a legacy view. The view has the field's current value
 * and color for the issue's project, plus the old and new values as comma-separated text. Each
 * property is recomputed from the wrapped event on every read. Multi-value fields use the event's
 * removed and added lists; single-value fields use its old and new value.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.youtrack.event.adapter.EntityCustomFieldEventAdapter
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import org.apache.commons.lang.StringUtils

@Deprecated("")
class DeprecatedFieldChangeAdapter(private val fieldEventAdapter: EntityCustomFieldEventAdapter) {
    companion object {
        private val SEPARATOR: String = ", "
    }
    val field: FieldAdapter?
        get() {
            val e = fieldEventAdapter.event
            // The event's member name is taken as the prototype id. The prototype then gives both
            // the project-level field and this issue's value text.
            val prototypeEntity = AbstractCustomFieldPrototypeImpl.findById(e.memberName).toXd<XdCustomFieldPrototype>()
            val issue = e.issue.toXd<XdIssue>()
            val projectCustomField = issue.project.getProjectCustomField(prototypeEntity)
            val valueString = prototypeEntity.type.getValue(issue.entity, prototypeEntity.entity)
            // Null when the issue's project has no such field, e.g. one detached after the change.
            return projectCustomField?.let { FieldAdapter(it.entity, valueString, it.getColor(issue)) }
        }

    val prevPresentation: String
        get() {
            val builder = StringBuilder()
            // Each value is followed by the separator, and the negative end index in the
            // commons-lang substring cuts the last one off, so A and B give "A, B, " and then "A,
            // B".
            if (fieldEventAdapter.isMultiValue()) {
                val removedValues = fieldEventAdapter.getRemovedValues()
                if (removedValues != null) {
                    for (removedValue in removedValues) {
                        builder.append(removedValue).append(SEPARATOR)
                    }
                }
                // With no removed values the builder holds only the separator, which the trim
                // turns into an empty string.
                if (removedValues.isEmpty()) {
                    builder.append(SEPARATOR)
                }
            } else {
                // The old value must be a String or null; StringBuilder appends a null as the text
                // null.
                builder.append(fieldEventAdapter.getOldValue() as String?).append(SEPARATOR)
            }
            return StringUtils.substring(builder.toString(), 0, -SEPARATOR.length)
        }

    val nextPresentation: String
        get() {
            val builder = StringBuilder()
            if (fieldEventAdapter.isMultiValue()) {
                val addedValues = fieldEventAdapter.getAddedValues()
                if (addedValues != null) {
                    for (addedValue in addedValues) {
                        builder.append(addedValue).append(SEPARATOR)
                    }
                }
                if (addedValues.isEmpty()) {
                    builder.append(SEPARATOR)
                }
            } else {
                builder.append(fieldEventAdapter.getNewValue() as String?).append(SEPARATOR)
            }
            return StringUtils.substring(builder.toString(), 0, -SEPARATOR.length)
        }

}
