// Stand-in for the host's notification API: mail and Jabber sending services and their send listeners.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import javax.mail.internet.MimeMessage

/** Told once a message was handed to its server (with the addresses it went to) or could not be. */
interface SendListener {
    fun onSuccess(recipients: Collection<String>)
    fun onFailure(e: Exception)
}

interface MailSendListenerFactory {
    fun createContainerAwareListener(onSuccess: (Collection<String>) -> Unit, onFailure: (Exception) -> Unit): SendListener
}

interface JabberSendListenerFactory {
    fun createContainerAwareListener(onSuccess: (Collection<String>) -> Unit, onFailure: (Exception) -> Unit): SendListener
}

interface MailingService {
    fun createMimeMessage(): MimeMessage
    fun send(message: MimeMessage, listener: SendListener)
}

interface YoutrackJabberService {
    fun send(account: String?, text: String, listener: SendListener)
}

interface JabberMessageSendListener {
    fun onMessageSent(to: Entity, issue: Entity?)
}
