/*
 * Checks the bare start of the shared TestHost host: that it answers HTTP, and that the store
 * keeps issue-to-user links and a user notification's blob fields between transactions. Each
 * assertion reads, in a second txn, what an earlier txn wrote.
 */
package jetbrains.youtrack.notifications

import jetbrains.youtrack.notifications.TestHost.txn
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URL

class StartTest {
    @Test
    fun `the start serves HTTP and keeps notified users on the issue`() {
        val port = TestHost.host.port
        // The host was started on port 0, so its actual port comes from the host; the root path
        // must answer 200.
        assertEquals(200, (URL("http://localhost:$port/").openConnection() as java.net.HttpURLConnection).responseCode)
        val (issue, user) = txn {
            val user = XdUser.new { login = "ann" }
            XdIssue.new { summary = "Broken" }.also { it.notifiedUsers.add(user) } to user
        }
        txn {
            assertTrue(user in issue.notifiedUsers)
            // Scanning all issues checks the link from the issue side: ann is a notified user of
            // this issue only.
            assertEquals(listOf(issue), XdIssue.all().toList().filter { user in it.notifiedUsers })
        }
    }

    @Test
    fun `a user notification gives back its content and metadata through compressed blobs`() {
        val notification = txn {
            XdUserNotification.new {
                recipient = XdUser.new { login = "bob" }
                decompressedContent = "Issue updated"
                decompressedMetadata = """{"reason":"star"}"""
            }
        }
        txn {
            assertEquals("Issue updated", notification.decompressedContent)
            assertEquals("""{"reason":"star"}""", notification.decompressedMetadata)
            // The raw content blob must differ from the plain text, while decompressedContent
            // gives the original back.
            assertNotEquals("Issue updated", notification.entity.getBlobString("content"))
            // The timestamp is filled in even though the test never sets it.
            assertTrue(notification.timestamp > 0)
        }
    }
}
