/*
 * A REST resource under admin/slack that reads and binds the Slack integration. GET returns the
 * current Slack application URL. POST posts this instance's base URL and the Slack service's
 * credentials to that application's authorize endpoint, then returns the redirect location it
 * replies with. Both calls first pass a shared access check that requires an admin permission and
 * an enabled feature flag.
 */
package jetbrains.youtrack.notifications.slack

import java.util.concurrent.TimeUnit
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Entity
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.Response.Status.Family
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.api.slack.SlackApplicationService
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@RestInternal
@LocalScoped
@Path("admin/slack")
@Produces("application/json")
class SlackIntegrationResource : Resource<SlackUrl> {

    @Autowired
    lateinit var slackApplicationService: SlackApplicationService

    @Autowired
    private lateinit var slackIntegrationFeatureFlag: FeatureFlag

    @Autowired
    private lateinit var ringServiceDiscovery: RingServiceDiscovery

    @Autowired
    private lateinit var localizer: YouTrackLocalizer

    /**
     * Builds a new client on each access, with one-minute connect and read timeouts (60000 ms). It
     * throws if the application URL is null.
     */
    private val httpClient: WebTarget
        get() {
            val client = ClientBuilder.newBuilder()
                .property("jersey.config.client.connectTimeout", TimeUnit.MINUTES.toMillis(1).toInt())
                .property("jersey.config.client.readTimeout", TimeUnit.MINUTES.toMillis(1).toInt())
                .property("jersey.config.client.followRedirects", false)
                .build()
            return client.target("${slackApplicationService.url!!.trimEnd('/')}/youtrack/authorize")
        }

    @GET
    fun getConfig(): SlackUrl {
        // Reading the config needs only the read permission; binding needs the update permission.
        assertCanAccess(updateAppPermission = false)
        return SlackUrl(slackApplicationService.url)
    }

    @POST
    fun bind(): SlackUrl {
        assertCanAccess()
        val slackApplicationUrl = slackApplicationService.url
        // A null or blank URL skips this block and reaches the error below.
        if (!slackApplicationUrl.isNullOrBlank()) {
            // The service's id and secret are sent in the form body, so binding fails when
            // discovery has no such service.
            val slackService = ringServiceDiscovery.firstByType("YouTrack Slack Integration")
            if (slackService == null) {
                val errorMessage = localizer.localizedMsg("Slack.Cant_find_slack_service_in_hub")
                logger.error(errorMessage)
                throw BadRequestException(errorMessage)
            }

            val body = MultivaluedHashMap<String, String>().also{ body ->
                body.add("baseUrl", xdNotificationsConfig.baseUrl)
                body.add("service.id", slackService.id)
                body.add("service.secret", slackService.secret)
            }
            // Form-encoded POST; the three fields above are the whole payload.
            val response = httpClient.request().post(Entity.form(body))
            // Any 2xx or 3xx status is accepted, so 302 passes while 404 or 500 raises a
            // bad-request error.
            if (response.statusInfo.family != Family.REDIRECTION && response.statusInfo.family != Family.SUCCESSFUL) {
                val errorMessage = localizer.localizedMsg("Slack.Unsupported_status_code_for_further_binding", response.status, response.status)
                logger.error(errorMessage)
                throw BadRequestException(errorMessage)
            }

            // Takes the first Location value; a success reply without that header still ends in an
            // error.
            return SlackUrl(response.headers["Location"]?.first() as String?
                ?: let {
                    val errorMessage = localizer.localizedMsg("Slack.Cant_determine_redirect_location_from_Slack", slackApplicationService.url)
                    logger.error(errorMessage)
                    throw BadRequestException(errorMessage)
                })
        }
        // Reached only when the application URL is null or blank.
        val errorMessage = localizer.localizedMsg("Slack.Application_url_is_empty")
        logger.error(errorMessage)
        throw BadRequestException(errorMessage)
    }

    private fun assertCanAccess(updateAppPermission: Boolean = true) {
        val requiredPermission = if (updateAppPermission) Permission.ADMIN_UPDATE_APP else Permission.ADMIN_READ_APP
        // Missing the permission or having the feature flag off both give 403, with no hint of
        // which check failed.
        if (!hasPermission(loggedInUser, requiredPermission) || !slackIntegrationFeatureFlag.isEnabled) {
            throw ForbiddenException()
        }
    }

    companion object : KLogging()
}
