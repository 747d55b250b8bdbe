/*
 * Exposes the home URL of the Slack integration service registered in Ring service discovery,
 * found by its type name. The lookup runs on every call, so the result follows whatever discovery
 * returns at that moment.
 */
package jetbrains.youtrack.notifications.slack

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.api.slack.SlackApplicationService
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service("slackApplicationService")
class SlackApplicationServiceImpl : SlackApplicationService {

    @Autowired
    private lateinit var ringServiceDiscovery: RingServiceDiscovery

    /**
     * Returns null when discovery has no service of that type.
     */
    override fun getUrl(): String? = ringServiceDiscovery.firstByType("YouTrack Slack Integration")?.homeUrl

    companion object : KLogging()
}
