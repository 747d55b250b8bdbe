// Stand-in for the host's send listener factories: a listener that hands the outcome of a send to the given callbacks.
package jetbrains.host

import jetbrains.youtrack.api.notifications.JabberSendListenerFactory
import jetbrains.youtrack.api.notifications.MailSendListenerFactory
import jetbrains.youtrack.api.notifications.SendListener

class ContainerAwareListenerFactory : MailSendListenerFactory, JabberSendListenerFactory {
    override fun createContainerAwareListener(onSuccess: (Collection<String>) -> Unit, onFailure: (Exception) -> Unit): SendListener {
        val success = onSuccess
        val failure = onFailure
        return object : SendListener {
            override fun onSuccess(recipients: Collection<String>) = success(recipients)
            override fun onFailure(e: Exception) = failure(e)
        }
    }
}
