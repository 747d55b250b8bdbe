/*
 * Exposes only the reason's name, so it serializes as an object with a single name field.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.Reason

class ReasonJSON(private val reason: Reason) {

    val name: String get() =  reason.name

}
