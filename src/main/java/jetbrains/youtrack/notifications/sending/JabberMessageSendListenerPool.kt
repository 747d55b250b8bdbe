/*
 * Fans a sent-message event out to every registered JabberMessageSendListener; listeners are
 * optional, so with none registered the list stays empty and onMessageSent does nothing.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.JabberMessageSendListener
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("jabberMessageSendListenerPool")
class JabberMessageSendListenerPool() {
    @Autowired(required = false) private var listeners: List<JabberMessageSendListener> = emptyList()

    fun onMessageSent(to: Entity, issue: Entity?) {
        listeners.forEach {
            try {
                it.onMessageSent(to, issue)
            } catch (e: Throwable) {
                logger.error(e) { "Jabber message send listener failed" }
            }
        }
    }

    companion object : KLogging()
}
