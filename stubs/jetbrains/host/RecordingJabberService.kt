// Stand-in for the host's Jabber service: keeps and logs every message it sends instead of talking to an XMPP server.
package jetbrains.host

import jetbrains.youtrack.api.notifications.SendListener
import jetbrains.youtrack.api.notifications.YoutrackJabberService
import java.util.concurrent.CopyOnWriteArrayList
import mu.KLogging

class RecordingJabberService : YoutrackJabberService {
    data class JabberMessage(val account: String?, val text: String)

    /** Every message sent so far, oldest first. */
    val sentMessages: MutableList<JabberMessage> = CopyOnWriteArrayList()

    override fun send(account: String?, text: String, listener: SendListener) {
        sentMessages.add(JabberMessage(account, text))
        logger.info { "Jabber message to $account: $text" }
        listener.onSuccess(listOfNotNull(account))
    }

    companion object : KLogging()
}
