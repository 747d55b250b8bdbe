/*
 * Exposes a merged group of issue change events through legacy properties: issue snapshots before
 * and after the group, custom field changes, attachment and link changes, and a formatted end
 * time. The events, merge and issue are read from the digest base class. Attachments come from the
 * first attachments event, found once at construction. Link and field changes are gathered again
 * from all events on each read.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.event.adapter.AttachmentsEventAdapter
import jetbrains.youtrack.event.adapter.EntityCustomFieldEventAdapter
import jetbrains.youtrack.event.adapter.LinksEventAdapter
import jetbrains.youtrack.event.rollback.RollbackMethods
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.query.emptyQuery
import org.joda.time.DateTime

class GranularIssueChangeAdapter(adapters: Iterable<EventNotificationAdapter>,
                                 merge: EventMerge,
                                 changedIssue: IssueAdapter) : DigestIssueChangeAdapter(adapters, merge, changedIssue) {
    private val attachmentsEventAdapter: AttachmentsEventAdapter?

    init {
        attachmentsEventAdapter = events.firstOrNull { it is AttachmentsEventAdapter } as AttachmentsEventAdapter?
    }

    @Deprecated("")
    val before: IssueAdapter?
        get() = DnqUtils.getTransientStore().transactional {
            // Uses the merge's first timestamp here and its last in after, so the two snapshots
            // bracket the whole group.
            val snapshot = RollbackMethods.revertToStateBeforeTime(issue.getAdaptedIssue(), merge.getFirstTimestamp())
            val result = if (snapshot != null) IssueSnapshotAdapter(snapshot) else null
            revert()
            result
        }
    @Deprecated("")
    val after: IssueAdapter?
        get() = DnqUtils.getTransientStore().transactional {
            val snapshot = RollbackMethods.revertToStateAfterTime(issue.getAdaptedIssue(), merge.getLastTimestamp())
            val result = if (snapshot != null) IssueSnapshotAdapter(snapshot) else null
            revert()
            result
        }
    @Deprecated("")
    val customFieldChanges: Iterable<DeprecatedFieldChangeAdapter>
        get() = events.filterIsInstance<EntityCustomFieldEventAdapter>().map { DeprecatedFieldChangeAdapter(it) }

    @Deprecated("")
    val addedAttachments: Iterable<Entity>
        get() = attachmentsEventAdapter?.addedValues?.map { it.entity } ?: XdIssueAttachment.emptyQuery().entityIterable

    @Deprecated("")
    val removedAttachments: Iterable<Entity>
        get() = attachmentsEventAdapter?.removedValues?.map { it.entity } ?: XdIssueAttachment.emptyQuery().entityIterable

    val addedLinks: Iterable<DeprecatedLinkAdapter>
        @Deprecated("")
        get() = events.filterIsInstance<LinksEventAdapter>().flatMap { adapter -> adapter.addedValues.map { DeprecatedLinkAdapter(it.entity, adapter.getName()) } }

    val removedLinks: Iterable<DeprecatedLinkAdapter>
        @Deprecated("")
        get() = events.filterIsInstance<LinksEventAdapter>().flatMap { adapter -> adapter.removedValues.map { DeprecatedLinkAdapter(it.entity, adapter.getName()) } }

    @Deprecated("")
    fun getWhen(user: Entity): String {
        val formatter = DateFormats.getFormatter("humanDateTime")
        // Prints the end timestamp in the humanDateTime format, using the current user's locale
        // and time zone.
        return formatter.withLocale(currentUser.generalProfile.locale).print(DateTime(endTimestamp, currentUser.generalProfile.timeZone))
    }
}
