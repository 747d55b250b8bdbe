package jetbrains.youtrack.notifications

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.host.Host
import jetbrains.host.HostStart
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import java.net.ServerSocket

/** One started host for all tests of the run, on free ports, with an SMTP server of its own. */
object TestHost {
    val mail: GreenMail by lazy {
        GreenMail(ServerSetup(ServerSocket(0).use { it.localPort }, "localhost", "smtp")).apply { start() }
    }

    val host: Host by lazy {
        System.setProperty("host.http.port", "0")
        System.setProperty("host.smtp.port", mail.smtp.port.toString())
        System.setProperty("jetbrains.youtrack.notificationjobprocessor.timeout", "500")
        System.setProperty("jetbrains.youtrack.notifications.statistics", "true")
        HostStart.start()
    }

    fun <T> txn(block: () -> T): T {
        host
        return DnqUtils.getTransientStore().transactional(block)
    }

    /** Waits until the analyzer and the sender have nothing left to do. */
    fun waitForJobs() {
        val processors = listOf("notifyingAnalyzerJobProcessor", "notificationJobProcessor").map { ServiceLocator.getBean(it) as JobProcessor }
        do {
            processors.forEach { check(it.waitForJobs(20000)) { "jobs still pending" } }
        } while (processors.any { it.pendingJobs() > 0 })
    }
}
