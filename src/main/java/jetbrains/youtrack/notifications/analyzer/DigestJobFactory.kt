/*
 * Builds the analyzer jobs of the digest scheme. createIssueJob wraps a merged issue change with
 * its adapters, creation flag and cumulative mask, and createTagJob wraps one tag or untag by an
 * author. Entities become typed wrappers through toXd.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventNotificationAdapter
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

/**
 * Analyzer jobs of the digest scheme; MergedEventAnalyzer passes (created, cumulative mask, durable)
 * and (tag, author, untag).
 */
@Service("digestJobFactory")
class DigestJobFactory : AnalyzerJobFactory {
    /**
     * durable goes onto the job after construction, since the constructor doesn't take it.
     */
    override fun createIssueJob(merge: EventMerge, adapters: List<EventNotificationAdapter>, created: Boolean, cumulativeMask: Int, durable: Boolean): Job =
        DigestAnalyzerJob(merge.issue.toXd(), merge, adapters, created, cumulativeMask).also { it.durable = durable }

    override fun createTagJob(merge: EventMerge, tag: Entity, author: Entity, untag: Boolean): Job =
        DigestTagAnalyzerJob(merge, tag.toXd(), author.toXd(), untag)
}
