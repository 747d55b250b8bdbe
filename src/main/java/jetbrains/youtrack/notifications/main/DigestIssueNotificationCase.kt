/*
 * Registers the issue digest notification case as a Spring service that, after injection, names
 * itself and attaches to the digest scheme group. Its data is the base case's data with
 * only_via_duplicate forced to false. Test data comes from a generated test change and test
 * reason. The template variables it advertises are the keys of an empty context plus the names
 * this case fills in.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import jetbrains.charisma.plugins.IIssueAdapter
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("digestIssueNotificationCase")
open class DigestIssueNotificationCase : AbstractNotificationCase() {
    @Autowired @Qualifier("digestSchemeGroup")
    private lateinit var digestSchemeGroup: NotificationGroup

    @PostConstruct
    fun setup() {
        name = "issue_digest"
        l10n_title_id = "NotificationTemplates.Issue_digest_title"
        l10n_description_id = "NotificationTemplates.Issue_digest_description"

        // Runs after injection, so digestSchemeGroup is already set; assigning the parent places
        // this case under the digest group.
        parentGroup = digestSchemeGroup
    }

    override fun getHeader(): NotificationHeader = YouTrackNotificationHeader.UPDATED_ISSUE

    override fun createData(from: Entity, to: Entity, issue: IIssueAdapter, change: IIssueChangeAdapter?, reason: CompositeReason): NotificationData {
        val result = super.createData(from, to, issue, change, reason)
        // Written after the base data is built, so it overrides any value the base case put under
        // this key.
        result["only_via_duplicate"] = false
        return result
    }

    override fun createTestData(issue: Entity?, to: Entity): NotificationData {
        // Fails with IllegalArgumentException before any data is built when the issue is null or
        // no test change comes back.
        val change = issue?.let { createTestChange(it) } ?: throw IllegalArgumentException("Test issue is undefined")
        return createData(change.author, to, change.issue, change, createTestReason(to, change.issue))
    }

    override fun getAvailableVariables(): Set<String> {
        // Starting from the empty context's keys keeps the base variables listed; the set absorbs
        // names that are already present.
        val result: MutableSet<String> = createEmptyContextData(null).rootMap.keys.map { it.toString() }.toMutableSet()
        result.add("from")
        result.add("to")
        result.add("issue")
        result.add("change")
        result.add("reason")
        result.add("only_via_duplicate")
        return result
    }
}
