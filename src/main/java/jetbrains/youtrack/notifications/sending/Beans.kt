/*
 * Exposes the Spring beans used when sending notifications as top-level getters and functions.
 * Each one calls ServiceLocator.getBean with a fixed bean name on every access, so nothing is
 * cached here. Every result is cast with an unchecked `as`, so a bean of a different type fails
 * with ClassCastException at the caller, not at startup. Some bean names differ from the Kotlin
 * names, so a rename must match the bean name, not the property.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.plugins.IPlainTextUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.JabberSendListenerFactory
import jetbrains.youtrack.api.notifications.MailSendListenerFactory
import jetbrains.youtrack.api.notifications.MailingService
import jetbrains.youtrack.api.notifications.NotificationProvider
import jetbrains.youtrack.api.notifications.YoutrackJabberService
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer
import org.springframework.mail.javamail.JavaMailSenderImpl

/**
 * Looked up under "mailingService2", not "mailingService".
 */
val mailingService: MailingService get() = ServiceLocator.getBean("mailingService2") as MailingService

val jabberService: YoutrackJabberService get() = ServiceLocator.getBean("jabberService") as YoutrackJabberService

val jabberMessageSendListenerPool: JabberMessageSendListenerPool get() = ServiceLocator.getBean("jabberMessageSendListenerPool") as JabberMessageSendListenerPool

/**
 * Returns the concrete JavaMailSenderImpl from bean "mailSender2", so callers get its
 * implementation-specific settings rather than the MailSender interface.
 */
fun getMailSender(): JavaMailSenderImpl = ServiceLocator.getBean("mailSender2") as JavaMailSenderImpl

val mailSendListenerFactory: MailSendListenerFactory get() {
    return ServiceLocator.getBean("mailSendListenerFactory") as MailSendListenerFactory
}

val jabberSendListenerFactory: JabberSendListenerFactory get() {
    return ServiceLocator.getBean("jabberSendListenerFactory") as JabberSendListenerFactory
}

val plainTextUtil: IPlainTextUtil get() = ServiceLocator.getBean("plainTextUtil") as IPlainTextUtil

val notificationProvider: NotificationProvider get() = ServiceLocator.getBean("notificationProvider") as NotificationProvider

/**
 * Bean name is "templateRenderer", unlike the function name.
 */
fun getNotificationTemplateRenderer(): NotificationTemplateRenderer = ServiceLocator.getBean("templateRenderer") as NotificationTemplateRenderer

/**
 * The two statistics descriptors are kept apart, one for email and one for Jabber deliveries.
 */
val emailNotificationWasSent: StatisticsFeatureDescription get() = ServiceLocator.getBean("emailNotificationWasSent") as StatisticsFeatureDescription

val jabberNotificationWasSent: StatisticsFeatureDescription get() = ServiceLocator.getBean("jabberNotificationWasSent") as StatisticsFeatureDescription
