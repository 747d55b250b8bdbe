package jetbrains.youtrack.notifications

import jetbrains.host.Host
import jetbrains.host.HostStart
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/** One started host for all tests of the run, on a free port. */
object TestHost {
    val host: Host by lazy {
        System.setProperty("host.http.port", "0")
        HostStart.start()
    }

    fun <T> txn(block: () -> T): T {
        host
        return DnqUtils.getTransientStore().transactional(block)
    }
}
