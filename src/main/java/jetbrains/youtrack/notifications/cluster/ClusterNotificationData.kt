/*
 * Notification data for a duplicate cluster that collects a list of issue changes instead of a
 * single change. Merging with older data keeps the older list and reason and appends the newer
 * ones. The template root map exposes the whole list as changes and the newest entry as change.
 */
package jetbrains.youtrack.notifications.cluster

import java.util.LinkedList

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.main.NotificationData

class ClusterNotificationData : NotificationData {
    private var changes: LinkedList<IIssueChangeAdapter> = LinkedList<IIssueChangeAdapter>()

    constructor(issue: Entity?) : super(issue) {}

    constructor(issue: Entity?, changes: List<IIssueChangeAdapter>) : super(issue) {
        this.changes.addAll(changes)
    }

    fun add(change: IIssueChangeAdapter) = changes.add(change)

    override fun merge(oldData: NotificationData) {
        if (oldData is ClusterNotificationData) {
            // Swapping the lists puts old changes first: old [a, b] merged with current [c] gives
            // [a, b, c].
            val curData = changes
            changes = oldData.changes
            changes.addAll(curData)
            // Both casts assume the reason key holds a CompositeReason. The current reason is
            // folded into the old one, which is then stored back.
            val oldReason = oldData.get("reason") as CompositeReason
            val reason = get("reason") as CompositeReason
            oldReason.merge(reason)
            set("reason", oldReason)
        } else {
            throw IllegalArgumentException("Can not merge cluster with non-cluster data")
        }
    }

    override fun getRootMap(): Map<*, *> {
        set("changes", changes)
        set("change", changes.peekLast())
        return super.getRootMap()
    }
}
