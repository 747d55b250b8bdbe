/*
 * Picks sender address details for outgoing mail, renders test previews of notification templates,
 * and schedules delivery jobs for status notifications and for pre-rendered messages. Status and
 * test flows fetch a case bean by name from ServiceLocator and build a NotificationData with
 * createEmptyContextData. The caller then fills keys such as "to" and "url", and the data is
 * either rendered through templateRenderer or handed to notificationChannelService, whose jobs are
 * scheduled at once. Pre-rendered messages go from instantConditionalNotify through shouldNotify
 * to instantUnconditionalNotify, which chooses the Jabber, email and persistent jobs by which
 * message texts are non-null.
 */
package jetbrains.youtrack.notifications.main

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.plugins.NotificationsUserProfile
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.NotificationProvider
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.notifications.analyzer.notificationChannelService
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.gaprest.previewTestDataBuilder
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.sending.PersistNotificationsChannel
import jetbrains.youtrack.notifications.sending.PreRenderedPersistentNotificationJob
import jetbrains.youtrack.notifications.sending.PreRenderedEmailSendNotificationJob
import jetbrains.youtrack.notifications.sending.PreRenderedJabberSendNotificationJob
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("notificationProvider")
class NotificationProviderImpl : NotificationProvider {

    /**
     * Returns the project's fromEmail when it is non-empty. A null project, or a null or empty
     * project value, falls back to the global smtpFrom, and a null global value throws
     * IllegalArgumentException.
     */
    override fun getFromEmailFor(project: Entity?): String {
        // try email address from the project
        val fromEmailByProject = project?.toXd<XdProject>()?.fromEmail
        if (fromEmailByProject.isNullOrEmpty()) {
            // then fallback to the global value
            return notificationsConfig.toXd<XdNotificationsConfig>().smtpFrom
                    ?: throw IllegalArgumentException("From email address is undefined")
        } else {
            // The !! cannot fail here because isNullOrEmpty returned false.
            return fromEmailByProject!!
        }
    }

    /**
     * Uses the same project-then-global lookup as getFromEmailFor, but a missing global value
     * yields null instead of an exception.
     */
    override fun getFromPersonalFor(project: Entity?): String? {
        // try email personal part from the project
        val fromPersonalByProject = project?.toXd<XdProject>()?.fromPersonal
        if (fromPersonalByProject.isNullOrEmpty()) {
            // then fallback to the global value
            return notificationsConfig.toXd<XdNotificationsConfig>().smtpFromPersonal
        } else {
            return fromPersonalByProject
        }
    }

    /**
     * Renders the given template over preview data from previewTestDataBuilder, with "url"
     * overwritten by baseUrl; user is not read.
     */
    fun getTestMessage(user: Entity, baseUrl: String, templateId: String): String {
        val data = previewTestDataBuilder.createTestData(templateId)
        data.set("url", baseUrl)
        return templateRenderer.render(data.rootMap, templateId)
    }

    /**
     * Renders the Jabber body template of the status test case; the empty context gets only "to"
     * and "url" here.
     */
    fun getTestJabberMessage(user: Entity, baseUrl: String): String {
        val nc = ServiceLocator.getBean("statusTestNotificationCase") as NotificationCase
        val data = nc.createEmptyContextData(null)
        data.set("to", user)
        data.set("url", baseUrl)
        val jabberId = nc.getTemplateId(NotificationComponentType.JABBER_BODY)
        return templateRenderer.render(data.rootMap, jabberId)
    }

    /**
     * Renders subject and body from the same data map and returns them as an exodus Pair in the
     * order (subject, body).
     */
    fun getTestEmailMessage(user: Entity, baseUrl: String): Pair<String, String> {
        val nc = ServiceLocator.getBean("statusTestNotificationCase") as NotificationCase
        val data = nc.createEmptyContextData(null)
        data.set("to", user)
        data.set("url", baseUrl)
        val subjId = nc.getTemplateId(NotificationComponentType.EMAIL_SUBJECT)
        val subject = templateRenderer.render(data.rootMap, subjId)
        val bodyId = nc.getTemplateId(NotificationComponentType.EMAIL_BODY)
        val body = templateRenderer.render(data.rootMap, bodyId)
        return Pair(subject, body)
    }

    /**
     * Puts the failing throwable under "exception" and schedules each job that
     * notificationChannelService creates for this user.
     */
    fun notifyBackupFailed(user: Entity, t: Throwable) {
        val nc = ServiceLocator.getBean("statusBackupNotificationCase") as NotificationCase
        val data = nc.createEmptyContextData(null)
        data.set("to", user)
        data.set("exception", t)
        notificationChannelService.createJobs(nc, data, null, user.toXd(), null, null).forEach { it.schedule() }
    }

    /**
     * Follows the same flow as notifyBackupFailed for the import case, adding "project" and
     * "message" for its templates; the importer is both the "to" value and the recipient.
     */
    fun notifyImportStatusChanged(importer: Entity, t: Throwable, project: Entity, msg: String) {
        val nc = ServiceLocator.getBean("statusImportNotificationCase") as NotificationCase
        val data = nc.createEmptyContextData(null)
        data.set("to", importer)
        data.set("exception", t)
        data.set("project", project)
        data.set("message", msg)
        notificationChannelService.createJobs(nc, data, null, importer.toXd(), null, null).forEach { it.schedule() }
    }

    /**
     * Banned users are never notified. A recipient who is also the change author is notified only
     * if their notifications profile enables own changes, and anyone else gets true.
     */
    private fun shouldNotify(to: Entity, changeAuthor: Entity?): Boolean {
        if (to.toXd<XdUser>().banned) return false
        if (EntityOperations.equals(to, changeAuthor)) {
            val notificationsProfile: NotificationsUserProfile = userProfileService.getNotificationsProfile(to)
            return notificationsProfile.isNotifyOnOwnChanges()
        } else {
            return true
        }
    }

    /**
     * The Jabber text wins for the persistent copy: with jabber set, a Jabber job is scheduled and
     * the persistent job stores the jabber text with a null subject. Only without jabber does the
     * email text become the persistent body. Example: subject "S", email "E" and jabber null give
     * one persistent job holding S and E plus one email job. Jabber "J" with email null gives a
     * Jabber job and a persistent job holding J, and no email.
     */
    override fun instantUnconditionalNotify(to: Entity,
                                            suffix: String,
                                            from: Entity?,
                                            project: Entity?,
                                            header: NotificationHeader?,
                                            subject: String?,
                                            email: String?,
                                            jabber: String?) {
        val recipient = to.toXd<XdUser>()
        if (jabber != null) {
            PreRenderedJabberSendNotificationJob(suffix, to.toXd(), jabber).schedule()
            schedulePersistentNotification(suffix, to, from, header, null, jabber, project)
        } else if (email != null) {
            schedulePersistentNotification(suffix, to, from, header, subject, email, project)
        }

        // Mail goes out only when both subject and body are present, whatever the Jabber branch
        // did; the anonymous subclass reports the caller's project as the job's context project.
        if (subject != null && email != null) {
            object : PreRenderedEmailSendNotificationJob(suffix, recipient, from?.toXd(), subject, email, jabber, header) {
                override fun getContextProject() = project
            }.schedule()
        }
    }

    /**
     * The email parameter is the stored body text, which may be Jabber text; nothing is scheduled
     * while persistent notifications are disabled in the global config.
     */
    private fun schedulePersistentNotification(suffix: String,
                                               to: Entity,
                                               from: Entity?,
                                               header: NotificationHeader?,
                                               subject: String?,
                                               email: String,
                                               project: Entity?) {
        if (!xdNotificationsConfig.enablePersistentNotifications) return
        // The job name is the caller's suffix, a colon, PersistNotificationsChannel.JOB_SUFFIX, then a
        // per-process counter, so every call keeps its own copy.
        object : PreRenderedPersistentNotificationJob(
                "${suffix}:${PersistNotificationsChannel.JOB_SUFFIX}",
                to.toXd(), from?.toXd(), null, header?.value, subject, email
        ) {
            /**
             * The caller's project, possibly null, becomes the job's context project.
             */
            override fun getContextProject() = project
        }.schedule()
    }

    /**
     * Wraps instantUnconditionalNotify with the shouldNotify filter, treating from as the change
     * author.
     */
    override fun instantConditionalNotify(to: Entity,
                                          suffix: String,
                                          from: Entity?,
                                          project: Entity?,
                                          header: NotificationHeader?,
                                          subject: String?,
                                          email: String?,
                                          jabber: String?) {
        if (shouldNotify(to, from)) {
            instantUnconditionalNotify(to, suffix, from, project, header, subject, email, jabber)
        }
    }
}
