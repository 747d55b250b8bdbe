/*
 * Digest notification case for duplicate clusters, attached to the digest scheme group after
 * Spring injection. createData wraps one issue change in ClusterNotificationData and records
 * whether the recipient was already notified about the issue. createTestData builds sample data
 * from every member of the issue's duplicate cluster. getAvailableVariables lists the template
 * keys these builders set. Scheduled jobs are queued on the shared notification job processor.
 */
package jetbrains.youtrack.notifications.cluster

import java.util.LinkedList

import javax.annotation.PostConstruct

import jetbrains.charisma.plugins.IIssueAdapter
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.event.persistent.persistentEvents
import jetbrains.youtrack.notifications.notifiedUsers
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.main.AbstractNotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.main.NotificationGroup
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.isEmpty

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("digestClusterNotificationCase")
class DigestClusterNotificationCase : AbstractNotificationCase() {
    @Autowired
    @Qualifier("digestSchemeGroup")
    private lateinit var digestSchemeGroup: NotificationGroup

    companion object {
        /**
         * Header keyed UP_CL whose text is localized again on every getValue call.
         */
        private val CLUSTER_UPDATED = object : NotificationHeaderImpl("UP_CL") {
            override fun getValue(): String = localizer.localizedMsg("ClusterDigestNotification.Updated");
        };
    };

    @PostConstruct
    fun setup() {
        name = "cluster_digest"
        l10n_title_id = "NotificationTemplates.Cluster_digest_title"
        l10n_description_id = "NotificationTemplates.Cluster_digest_description"
        // This runs in PostConstruct because digestSchemeGroup is only injected by then.
        parentGroup = digestSchemeGroup
    }

    override fun getHeader(): NotificationHeader = CLUSTER_UPDATED;

    override fun createData(from: Entity, to: Entity, issue: IIssueAdapter, change: IIssueChangeAdapter?, reason: CompositeReason): NotificationData {
        val data = createEmptyContextData(issue.adaptedIssue)
        data.set("from", from)
        data.set("to", to)
        data.set("issue", issue)
        data.set("reason", reason)
        if (change != null) {
            data.add(change)
            // init_notification is true when the recipient is not yet among the issue's
            // notifiedUsers.
            val alreadyNotified = issue.adaptedIssue.toXd<XdIssue>().notifiedUsers
                .contains(to.toXd())
            data.set("init_notification", !alreadyNotified)
            data.set("only_via_duplicate", true);
            return data
        }
        // Reached only when change is null.
        throw IllegalArgumentException("Cluster case doesn't allow create data without issue change");
    }

    override fun createEmptyContextData(issue: Entity?): ClusterNotificationData {
        val data = ClusterNotificationData(issue);
        data.set("header", header.value);
        return data
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        // A null issue skips this block and falls through to the undefined-issue error at the end.
        issue?.toXd<XdIssue>()?.let {
            if (!it.isInDuplicateCluster) {
                throw IllegalArgumentException(localizer.localizedMsg("NotificationTemplates.test.issue_is_not_in_duplicate_cluster", it.idReadable))
            }
            // The non-null assertion throws NullPointerException if the cluster has no root.
            val clusterRoot = it.rootDuplicate!!
            val clusterChanges: MutableList<IIssueChangeAdapter> = LinkedList<IIssueChangeAdapter>()
            // Every member needs at least one persistent event, and the first member without one
            // aborts the test with a localized error.
            for (member in it.duplicateCluster.asSequence()) {
                if (member.persistentEvents.isEmpty()) {
                    throw IllegalArgumentException(localizer.localizedMsg("NotificationTemplates.test.issue_has_no_events", member.idReadable))
                }
                clusterChanges.add(createTestChange(member.entity))
            }
            // first() throws NoSuchElementException if the cluster yields no members; the sender
            // and reason below come from this first change.
            val first: IIssueChangeAdapter = clusterChanges.first()
            // The data is keyed to the cluster root, while the issue key holds a snapshot of the
            // requested issue.
            val data = ClusterNotificationData(clusterRoot.entity, clusterChanges)
            data.set("issue", IssueSnapshotAdapter(issue))
            data.set("header", header.value)
            data.set("from", first.author)
            data.set("to", to)
            data.set("reason", createTestReason(to, first.issue))
            data.set("only_via_duplicate", true)
            return data
        }
        throw IllegalArgumentException(localizer.localizedMsg("NotificationTemplates.test.issue_is_undefined"))
    }

    override fun getAvailableVariables(): Set<String> {
        val keys: MutableSet<String>
        // Starts from the root-map keys of an empty data object, such as header, then adds the
        // keys that the builders set; duplicates collapse because the result is a set.
        keys = createEmptyContextData(null).getRootMap().keys.map {
            it.toString()
        }
            .toMutableSet()

        keys.let {

            keys.add("from")
            keys.add("to")
            keys.add("issue")
            keys.add("change")
            keys.add("reason")
            keys.add("only_via_duplicate")
            keys.add("changes")
        }
        return keys
    }

    /**
     * Cluster digests derive no data id.
     */
    override fun retrieveDataId(data: NotificationData): String? = null;

    /**
     * Both casts assume the global processor is a NotificationJobProcessor and the job a
     * NotificationJob; otherwise they throw ClassCastException.
     */
    override fun schedule(job: Job) {
        (jetbrains.charisma.main.notificationJobProcessor as NotificationJobProcessor).queueIn(job as NotificationJob)
    }
}
