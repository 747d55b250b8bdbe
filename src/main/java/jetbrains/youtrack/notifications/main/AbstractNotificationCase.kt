/*
 * Defines the shared behavior of an issue notification case: naming it attaches email and jabber
 * subgroups whose templates are named after the case, and each notification is keyed by a job id
 * built from the header alias, change, issue, sender and recipient. createData fills a
 * NotificationData with the sender, recipient, issue, reason, optional change and a
 * first-notification flag. The test helpers build sample data from an issue's event merges. They
 * also build a reason from the recipient's assigned-to-me and star watch rules. Built jobs are
 * handed to notificationJobProcessor for queuing.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.plugins.IIssueAdapter
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.event.merge.MergeMethods
import jetbrains.youtrack.notifications.accessData.DigestIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.analyzer.SavedSearchReason
import jetbrains.youtrack.notifications.analyzer.TagReason
import jetbrains.youtrack.notifications.analyzer.notificationJobProcessor
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.notifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdWatchRule
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

abstract class AbstractNotificationCase : NotificationGroup(), NotificationCase {

    /**
     * super.setName must run first because getTemplateId reads name, so the subgroup templates are
     * named after the new name. Each call creates two new child groups attached through
     * parentGroup.
     */
    override fun setName(_name: String) {
        super.setName(_name)
        NotificationGroup().apply {
            name = EMAIL_SUBGROUP_NAME
            l10n_title_id = "NotificationGroup.Email_group_title"
            ordinal = 3
            addTemplate(createTemplateDescriptor(NotificationComponentType.EMAIL_SUBJECT))
            addTemplate(createTemplateDescriptor(NotificationComponentType.EMAIL_BODY))
            parentGroup = this@AbstractNotificationCase
        }
        NotificationGroup().apply {
            name = JABBER_SUBGROUP_NAME
            l10n_title_id = "NotificationGroup.Jabber_group_title"
            ordinal = 4
            addTemplate(createTemplateDescriptor(NotificationComponentType.JABBER_BODY))
            parentGroup = this@AbstractNotificationCase
        }
    }

    /**
     * Blocks are joined by ID_BLOCK_DELIMITER, giving alias:changeId:issueId:fromId:toId. A
     * missing change id, issue or sender drops its block and its delimiter, so the id always ends
     * with the recipient.
     */
    override fun composeNotificationJobId(from: Entity?, to: Entity, issue: Entity?, data: NotificationData): String {
        return StringBuilder().apply {
            append(header.alias).append(ID_BLOCK_DELIMITER)
            retrieveDataId(data)?.let { append(it).append(ID_BLOCK_DELIMITER) }
            issue?.let { append(it.toXd<XdIssue>().idReadable).append(ID_BLOCK_DELIMITER) }
            from?.let { append(it.toIdString()).append(ID_BLOCK_DELIMITER) }
            append(to.toIdString())
        }.toString()
    }

    /**
     * Yields null when the data has no "change" entry. A value of another type under that key
     * would fail the cast.
     */
    override fun retrieveDataId(data: NotificationData): String? = (data.rootMap["change"] as IIssueChangeAdapter?)?.id

    override fun createData(from: Entity, to: Entity, issue: IIssueAdapter, change: IIssueChangeAdapter?, reason: CompositeReason): NotificationData {
        return createEmptyContextData(issue.adaptedIssue).apply {
            set("from", from)
            set("to", to)
            set("issue", issue)
            set("reason", reason)

            change?.let { set("change", change) }

            // The first-notification flag is true only while the recipient is not yet among the
            // issue's notifiedUsers.
            val alreadyNotified = issue.adaptedIssue.toXd<XdIssue>().notifiedUsers.contains(to.toXd<XdUser>())
            set("init_notification", !alreadyNotified)
        }
    }


    override fun createEmptyContextData(issue: Entity?) = NotificationData(issue).apply {
        set("header", header.value)
    }

    /**
     * The template id is the case name, the component type's suffix and ".ftl".
     */
    override fun getTemplateId(type: NotificationComponentType): String = "$name${type.suffix()}.ftl"

    /**
     * There is one template id for each NotificationComponentType value.
     */
    override fun getAllTemplateIds(): Set<String> = NotificationComponentType.values().map { getTemplateId(it) }.toSet()

    override fun getEmailHeaders(data: NotificationData): Map<String, String>? = null

    override fun isDeprecated() = false

    override fun schedule(job: Job) = notificationJobProcessor.queue(job)

    private fun createTemplateDescriptor(type: NotificationComponentType): AuxiliaryTemplateDescriptor {
        return AuxiliaryTemplateDescriptor(getTemplateId(type), this)
    }

    /**
     * Produces a sample change for previews from a real merge of the issue, wrapped in a digest
     * with a snapshot of the issue.
     */
    protected open fun createTestChange(issue: Entity): IIssueChangeAdapter {
        val testMerge = findTestEventMerge(issue)
        val adapters = createTestAdapters(testMerge)
        return DigestIssueChangeAdapter(adapters, testMerge, IssueSnapshotAdapter(issue))
    }

    protected fun createTestAdapters(testMerge: EventMerge): List<EventNotificationAdapter> {
        // Events whose category creates no adapter are dropped.
        var adapters = testMerge.visibleEvents.mapNotNull { it.category.createAdapter(it) }
        val issueCreatedCategory = ServiceLocator.getBean("issueCreatedCategory") as EventCategory
        val commentTextCategory = ServiceLocator.getBean("commentTextCategory") as EventCategory
        // a creation change keeps only the creation and comment text adapters
        if (adapters.any { it.getAdaptedEventCategory() == issueCreatedCategory }) {
            adapters = adapters.filter { it.getAdaptedEventCategory() == issueCreatedCategory || it.getAdaptedEventCategory() == commentTextCategory }
        }
        return adapters
    }

    protected fun findTestEventMerge(issue: Entity): EventMerge {
        // This check runs before the search so that an issue with no merges at all gets a
        // different error than one whose merges have no adaptable events.
        if (MergeMethods.getReverseEventMerges(issue).toList().isEmpty()) {
            throw IllegalArgumentException("Corrupted issue ${issue.toXd<XdIssue>().idReadable} has no events")
        }
        // This picks the first merge, in reverse order, that has at least one visible event with
        // an adapter.
        return MergeMethods.getReverseEventMerges(issue).firstOrNull { merge ->
            merge.getVisibleEvents { it.category.createAdapter(it) != null }.toList().isNotEmpty()
        } ?: throw IllegalArgumentException("Test issue ${issue.toXd<XdIssue>().idReadable} has no visible changes")
    }

    /**
     * The reason holds up to two parts, a saved-search part for the assigned-to-me rule and a tag
     * part for the star rule. It stays empty when the user has neither rule.
     */
    protected fun createTestReason(to: Entity, targetIssue: IIssueAdapter): CompositeReason {
        val result = CompositeReason()

        val user = to.toXd<XdUser>()

        val atmRule = findAssignedToMeRule(user)
        if (atmRule != null)
            result.addSavedSearchReason(SavedSearchReason(atmRule.entity, targetIssue.getId()))

        val starRule = findStarRule(user)
        if (starRule != null)
            result.addTagReason(TagReason(starRule.entity, targetIssue.getId()))

        return result
    }

    private fun findAssignedToMeRule(user: XdUser): XdWatchRule? {
        // The rule is found by comparing folder names with the assigned-to-me name localized in
        // the server locale.
        val atmName = localizer.localizedMsgInServerLocale("youtrack.savedsearch.assigned_to_me.name")
        return user.watchRules.asSequence().firstOrNull { it.watchFolder.name == atmName }
    }

    private fun findStarRule(user: XdUser): XdWatchRule? {
        val star = starService.findStar(user)
        // This picks the user's watch rule whose folder is the user's star.
        return user.watchRules.firstOrNull(XdWatchRule::watchFolder eq star)
    }


    companion object {
        /**
         * This separates the blocks of ids built by composeNotificationJobId.
         */
        val ID_BLOCK_DELIMITER = ":"
        val ID_ENTITY_DELIMITER = "#"

        private val EMAIL_SUBGROUP_NAME = "email"
        private val JABBER_SUBGROUP_NAME = "jabber"
    }
}
