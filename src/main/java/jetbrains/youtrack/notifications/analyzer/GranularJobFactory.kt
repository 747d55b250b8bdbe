package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventNotificationAdapter
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

/**
 * Analyzer jobs of the deprecated granular scheme, built from the same arguments as the digest ones.
 */
@Service("granularJobFactory")
class GranularJobFactory : AnalyzerJobFactory {
    override fun createIssueJob(eventMerge: EventMerge, eventAdapter: List<EventNotificationAdapter>, wasDeleted: Boolean, priority: Int, debug: Boolean): Job =
        GranularAnalyzerJob(eventMerge.issue.toXd(), eventMerge, eventAdapter, wasDeleted, priority).apply { durable = debug }

    override fun createTagJob(eventMerge: EventMerge, tag: Entity, issue: Entity, notify: Boolean): Job =
        GranularTagAnalyzerJob(eventMerge, tag.toXd(), issue.toXd(), notify)
}
