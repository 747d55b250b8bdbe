/*
 * Common base for the granular notification cases, which marks each one as deprecated and builds
 * their test changes. createTestChange finds a merged test event for the issue, turns it into
 * adapters and wraps both with a snapshot of the issue.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.accessData.GranularIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter

@Deprecated("Granular notifications are not maintained")
abstract class GranularNotificationCase : AbstractNotificationCase() {
    override fun isDeprecated() = true

    override fun createTestChange(issue: Entity): IIssueChangeAdapter {
        val merge = findTestEventMerge(issue)
        return GranularIssueChangeAdapter(createTestAdapters(merge), merge, IssueSnapshotAdapter(issue))
    }
}
