/*
 * Finds the most recent visible event of a named category on an issue, resolving the category as a
 * Spring bean by that name. It walks the issue's reverse event merges and returns the last
 * matching visible event from the first merge that has one.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.merge.MergeMethods
import jetbrains.youtrack.persistent.XdIssue

fun XdIssue.findLastEvent(categoryName: String): Event? {

    val category = ServiceLocator.getBean(categoryName) as EventCategory
    // Cleared inside the lazy map, so it only changes once firstOrNull pulls a merge; an issue
    // with no merges leaves it true.
    var empty = true
    val event = MergeMethods.getReverseEventMerges(entity).asSequence().map { m ->
        empty = false
        m.getVisibleEvents { e -> e.getCategory() == category }.lastOrNull()
    }.filterNotNull().firstOrNull()

    // No merges at all counts as corruption, while merges without a matching event just give null.
    if (empty) {
        throw IllegalArgumentException("Corrupted issue $idReadable has no events")
    }
    return event
}
