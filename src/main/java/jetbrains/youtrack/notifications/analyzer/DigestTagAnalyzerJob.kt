/*
 * Turns one tag-added or tag-removed event on an issue into notification jobs for the users
 * watching that tag. analyze() runs inside a transient-store transaction, takes a snapshot of the
 * issue into changedIssue and records a tag reason for each watch rule that matches.
 * appendSendJobs reads changedIssue, so analyze must run first and return tasks. Each send job is
 * queued with the tag notification delay.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.accessData.IssueAdapter
import jetbrains.youtrack.notifications.analyzer.TagAnalyzerUtil.getTagNotificationDelay
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.main.DigestTagNotificationCase
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import mu.KLogging

open class DigestTagAnalyzerJob
(
        merge: EventMerge,
        protected val tag: XdIssueTag,
        tagger: XdUser,
        protected var untag: Boolean) : AbstractAnalyzerJob("${tag.entityId}$ID_BLOCK_DELIMITER${merge.id}", tagger) {

    protected val issue: XdIssue = merge.issue.toXd()

    // Built once, on first use, inside a transaction so that the entity fields can be read, giving
    // a shape such as "[TA_AJ:<issue id>:<tag id>:<sender id>]".
    override val logInfo: String by lazy {
        DnqUtils.getTransientStore().transactional {
            buildString {
                append("[")
                append(jobTypePrefix).append(ID_BLOCK_DELIMITER)
                append(issue.idReadable).append(ID_BLOCK_DELIMITER)
                append(tag.entityId).append(ID_BLOCK_DELIMITER)
                append(sender.entityId)
                append("]")
            }
        }
    }

    // Set only by analyze when the issue still exists; reading it before that throws
    // UninitializedPropertyAccessException.
    protected lateinit var changedIssue: IssueAdapter

    // Looked up from the ServiceLocator on every access rather than stored.
    private val digestTagNotificationCase: DigestTagNotificationCase
        get() = ServiceLocator.getBean("digestTagNotificationCase") as DigestTagNotificationCase

    protected open val jobTypePrefix: String get() = if (untag) REMOVED_TAG_JOB_TYPE_PREFIX else ADDED_TAG_JOB_TYPE_PREFIX

    override fun analyze(): NotificationTasks? {
        return DnqUtils.getTransientStore().transactional {
            // A removed or deleted issue yields null, so no notifications are produced.
            if (!issue.isRemoved
                    && !issue.deleted) {
                changedIssue = IssueSnapshotAdapter(issue.entity)
                val id = changedIssue.id
                val tasks = NotificationTasks()

                val type = if (untag) RuleType.NOTIFY_ON_UNTAG else RuleType.NOTIFY_ON_TAG

                // A rule counts only if its mask is nonzero and contains the bit for this
                // direction, the rule is visible, and its owner can read the issue.
                tag.watchRules.asSequence()
                        .filter { it.mask != 0 && type.`is`(it.mask) && visibility.isVisible(it.entity) && issue.isAccessible(Operation.READ, it.owner) }
                        .forEach { tasks.addTagReason(it.entity, id) }
                tasks
            } else null
        }
    }

    override fun appendSendJobs(recipient: XdUser, reason: CompositeReason, parcel: MutableList<NotificationJob>) {

        // If any filter rejects the recipient, no jobs are added for them.
        val rejected = notificationFilters.filters.any { filter ->
            filter.reject(reason, changedIssue.adaptedIssue, recipient.entity)
        }

        if (rejected) {
            return
        }

        val data = digestTagNotificationCase.createData(sender.entity, recipient.entity,
                changedIssue, null, reason)

        data.set("tag", tag.entity)
        data.set("untag", untag)
        data.set("only_via_duplicate", false)

        parcel.addAll(notificationChannelService.createJobs(digestTagNotificationCase, data, sender,
                recipient, reason, changedIssue))
    }

    override fun scheduleSingleSendJob(job: NotificationJob) {
        // Jobs wait for the shared tag delay before they are processed.
        notificationJobProcessor.queueIn(job, getTagNotificationDelay())

    }

    companion object : KLogging() {
        private val ADDED_TAG_JOB_TYPE_PREFIX = "TA_AJ"
        private val REMOVED_TAG_JOB_TYPE_PREFIX = "TR_AJ"
        private val ID_BLOCK_DELIMITER = ":"
    }
}
