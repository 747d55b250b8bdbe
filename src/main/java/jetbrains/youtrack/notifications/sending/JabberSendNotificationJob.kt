/*
 * Sends one rendered notification to a single user's Jabber account. Construction appends ":JB" to
 * the content id and records whether the recipient was already among the issue's notified users;
 * sendNotification then rechecks the recipient's settings, renders the body under a temporary
 * server principal, passes it to the Jabber service with success and failure callbacks, and adds
 * the recipient to the issue's notified users.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.plugins.NotificationsUserProfile
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.notifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.contains
import mu.KLogging

abstract class JabberSendNotificationJob(contentId: String, recipient: XdUser, private val issue: XdIssue?)
    : RegisteredUserNotificationJob(contentId + ':' + SUFFIX, recipient) {
    companion object : KLogging() {
        private val SUFFIX = "JB"
    }
    // remembered at creation so the recipient is added to the issue's notified users only once
    private val alreadyNotified = issue != null && recipient in issue.notifiedUsers

    override fun getContextProject(): Entity? {
        return issue?.project?.entity
    }

    private fun XdUser.profile(): NotificationsUserProfile {
        return userProfileService.getNotificationsProfile(entity)
    }

    private fun XdUser.isJabberDisabled(): Boolean {
        with (profile()) {
            // Disabled when the profile turns Jabber off or the account name is null, empty or
            // only whitespace.
            return !isJabberNotificationsEnabled || this@isJabberDisabled.jabberAccountName.isNullOrBlank()
        }
    }

    override fun sendNotification() {
        with(recipient) {
            // Settings may have changed since the job was created, so they are checked again at
            // send time; a disabled channel only logs a warning and sends nothing.
            if (isJabberDisabled()) {
                logWarning("channel is disabled")
                return
            }
        }
        val userEntity = recipient.entity
        val manager: PrincipalManager = principalManager
        try {
            manager.setTemporaryServerPrincipal(userEntity)
            // Rendering runs after the principal is set, so it happens as that user; a missing
            // template throws here and the finally block still clears the principal.
            val result = renderJabberBody()
            val sendListener = jabberSendListenerFactory.createContainerAwareListener(
                    {
                        logSuccess()
                        // The statistic grows by the size of the callback's argument, and the pool
                        // then tells its listeners about the recipient and the issue.
                        statisticsService.incForInstance(jabberNotificationWasSent, it.size)
                        jabberMessageSendListenerPool.onMessageSent(recipient.entity, issue?.entity)
                    },
                    {
                        logFailure(it)
                    }
            )
            jabberService.send(recipient.jabberAccountName, result, sendListener)
            // This runs right after send returns, not from the success callback, so the recipient
            // is marked notified unless send itself throws.
            if (issue != null && !alreadyNotified) {
                issue.notifiedUsers.add(recipient)
            }
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }
    }

    private fun renderJabberBody(): String {
        return render(NotificationComponentType.JABBER_BODY) ?: throw Exception(localizer.localizedMsg("SendNotificationJob.Undefined_jabber_body_template"))
    }
}
