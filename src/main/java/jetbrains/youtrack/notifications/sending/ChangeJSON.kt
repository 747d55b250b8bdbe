/*
 * Read-only JSON view of one issue change that forwards timestamps from the adapter and wraps its
 * events.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.event.adapter.AbstractEventNotificationAdapter
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter

class ChangeJSON(private val adapter: IIssueChangeAdapter) {

    val startTimestamp: Long
        get() = adapter.startTimestamp
    val endTimestamp: Long
        get() = adapter.endTimestamp
    val humanReadableTimeStamp: String
        get() = adapter.`when`
    /**
     * Only AbstractEventNotificationAdapter events become EventJSON and all others are dropped;
     * the list is rebuilt on each read.
     */
    val events: List<EventJSON>
            get() = adapter.events.filterIsInstance<AbstractEventNotificationAdapter<*>>().map { EventJSON(it) }
}
