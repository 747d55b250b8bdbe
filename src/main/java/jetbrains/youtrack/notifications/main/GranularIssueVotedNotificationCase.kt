/*
 * Defines the "voted_issue" notification case, which builds sample data from an issue's latest
 * voters change. createTestData finds that event and sets unvote when it removed any voter. It
 * adds the issue's vote count and that flag to data sent as if from the reporter.
 * getAvailableVariables lists "votes" and "unvote" with the shared names so templates can use
 * them.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Deprecated("Granular notifications are not maintained")
@Service("granularIssueVotedNotificationCase")
open class GranularIssueVotedNotificationCase : GranularNotificationCase() {

    @Autowired
    @Qualifier("granularSchemeGroup")
    private lateinit var granularSchemeGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "voted_issue"
        l10n_title_id = "NotificationTemplates.Voted_issue_title"
        l10n_description_id = "NotificationTemplates.Voted_issue_description"
        parentGroup = granularSchemeGroup
    }

    public override fun getHeader(): YouTrackNotificationHeader {
        return YouTrackNotificationHeader.ISSUE_VOTE
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        if (issue == null) {
            throw IllegalArgumentException("Test issue is undefined")
        }

        val xdIssue = issue.toXd<XdIssue>()
        // An issue with no voters change cannot be sampled, so the elvis operator throws with the
        // issue's readable id.
        val event = xdIssue.findLastEvent("votersCategory")
                ?: throw IllegalArgumentException("Test issue ${xdIssue.idReadable} has no votes change")

        // Any removed voter link marks the event as an unvote, even if voters were also added in
        // the same event.
        val unvote = !QueryOperations.isEmpty(event.removedLinks)
        val created = IssueSnapshotAdapter(issue)
        val reason = createTestReason(to, created)
        val data = createData(xdIssue.reporter.entity, to, created, null, reason)
        // votes is read from the issue now, not from the event, so it is the current count.
        data["votes"] = xdIssue.votes
        data["unvote"] = unvote
        return data
    }

    override fun getAvailableVariables(): Set<String> {
        val variables: MutableSet<String> = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
        variables.add("from")
        variables.add("to")
        variables.add("issue")
        variables.add("votes")
        variables.add("unvote")
        variables.add("reason")
        return variables
    }
}
