/*
 * Checks the started TestHost context: that bean names looked up in the main sources exist, the
 * shape of the notification group tree and case pool, and that a server locale change reaches the
 * default FreeMarker configuration.
 */
package jetbrains.youtrack.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.TestHost.txn
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.main.NotificationCasePool
import jetbrains.youtrack.notifications.main.NotificationGroup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.Locale
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.api.l10n.LocalizationService
import jetbrains.youtrack.notifications.controller.FreemarkerConfiguration

class CoreTest {
    @Test
    fun `every bean the module looks up by name is in the started context`() {
        val context = TestHost.host.context
        // Scans the main source tree, relative to the working directory, for literal
        // ServiceLocator.getBean("name") calls; names built at run time escape the check.
        val names = File("src/main/java").walk().filter { it.isFile }
            .flatMap { Regex("""ServiceLocator\.getBean\("(\w+)"\)""").findAll(it.readText()).map { m -> m.groupValues[1] } }
            .toSortedSet()
        // Guards against a scan that found nothing, as from a wrong working directory, which would
        // let the next check pass vacuously.
        assertTrue(names.size > 50)
        assertEquals(emptyList<String>(), names.filterNot { context.containsBean(it) })
    }

    @Test
    fun `the template tree holds the scheme groups, the cases and their templates`() = txn {
        val root = ServiceLocator.getBean("rootGroup") as NotificationGroup
        assertEquals(listOf("digest", "granular", "miscellaneous", "components"), root.subgroups.map { it.name })
        // The first two subgroups are digest and granular, per the line above; only digest is
        // enabled.
        val (digest, granular) = root.subgroups.toList()
        assertTrue(digest.isEnabled && !granular.isEnabled)

        val issueDigest = digest.subgroups.single { it.name == "issue_digest" }
        assertEquals("notifications/digest/issue_digest", issueDigest.path)
        assertEquals(listOf("email", "jabber"), issueDigest.subgroups.map { it.name })
        assertEquals(setOf("issue_digest_subject.ftl", "issue_digest_email.ftl", "issue_digest_jabber.ftl"), issueDigest.templateIds)

        val cases = (ServiceLocator.getBean("notificationCasePool") as NotificationCasePool).cases
        // Each case's email-subject template id, minus _subject.ftl, gives its name; the pool
        // holds twelve distinct ones.
        val subjects = cases.map { it.getTemplateId(NotificationComponentType.EMAIL_SUBJECT).removeSuffix("_subject.ftl") }.toSet()
        assertEquals(setOf("issue_digest", "issue_tag", "cluster_digest", "test_message", "backup_status", "import_status",
            "commented_issue", "created_issue", "tagged_issue", "unresolved_issue", "updated_issue", "voted_issue"), subjects)
        assertEquals(36, root.allTemplates.size)

        val emailBody = root.allTemplates.single { it.fileName == "issue_tag_email.ftl" }
        assertEquals("issue_tag_email", emailBody.id)
        // The variables a template may use are checked as a subset, so extra ones don't fail the
        // test.
        assertTrue(emailBody.availableVariables.containsAll(listOf("from", "to", "issue", "tag", "untag", "reason", "header")))
    }

    @Test
    fun `a server locale switch reaches the default template configuration`() {
        val localization = TestHost.host.context.getBean("localizationController") as LocalizationService
        val configuration = ServiceLocator.getBean("defaultNotificationTemplateConfiguration") as FreemarkerConfiguration
        localization.changeServerLocale(Locale.GERMANY)
        try {
            assertEquals(Locale.GERMANY, configuration.locale)
        } finally {
            // The finally block returns the server to the default locale so other tests keep
            // rendering in it.
            localization.changeServerLocale(LocaleUtil.DEFAULT_LOCALE)
        }
    }
}
