// Stand-in for the host's mailing service: sends each message at once through its JavaMail sender (a real SMTP server) and tells the listener.
package jetbrains.host

import jetbrains.youtrack.api.notifications.MailingService
import jetbrains.youtrack.api.notifications.SendListener
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import org.springframework.mail.javamail.JavaMailSenderImpl

class SmtpMailingService(private val sender: JavaMailSenderImpl) : MailingService {
    override fun createMimeMessage(): MimeMessage = sender.createMimeMessage()

    override fun send(message: MimeMessage, listener: SendListener) {
        try {
            sender.send(message)
        } catch (e: Exception) {
            listener.onFailure(e)
            return
        }
        listener.onSuccess(message.allRecipients.map { (it as InternetAddress).address })
    }
}
