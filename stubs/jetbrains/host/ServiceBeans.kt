// Stand-in for the host's notification and application services: their beans (mail, Jabber, statistics, principals, rule engine, field types, flags).
package jetbrains.host

import jetbrains.charisma.main.RuleEngineImpl
import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag
import jetbrains.charisma.plugins.CustomFieldTypeManager
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.notifications.MailingService
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.mail.javamail.JavaMailSenderImpl

@Configuration
open class ServiceBeans {
    /** SMTP server from the settings host.smtp.host (default localhost) and host.smtp.port (default 2525). */
    @Bean
    open fun mailSender2() = JavaMailSenderImpl().apply {
        host = System.getProperty("host.smtp.host", "localhost")
        port = Integer.getInteger("host.smtp.port", 2525)
        defaultEncoding = "UTF-8"
        javaMailProperties["mail.smtp.connectiontimeout"] = "10000"
        javaMailProperties["mail.smtp.timeout"] = "10000"
    }

    @Bean
    open fun mailingService2(): MailingService = SmtpMailingService(mailSender2())

    @Bean
    open fun jabberService() = RecordingJabberService()

    @Bean
    open fun mailSendListenerFactory() = ContainerAwareListenerFactory()

    @Bean
    open fun jabberSendListenerFactory() = ContainerAwareListenerFactory()

    @Bean
    open fun statService() = InMemoryStatisticsService()

    @Bean
    open fun emailNotificationWasSent() = StatisticsFeatureDescription("Notifications", "emailNotificationWasSent")

    @Bean
    open fun jabberNotificationWasSent() = StatisticsFeatureDescription("Notifications", "jabberNotificationWasSent")

    @Bean
    open fun groupNotificationWasSentFromWorkflow() = StatisticsFeatureDescription("Workflow", "groupNotificationWasSentFromWorkflow")

    @Bean
    open fun emailNotificationToUserWasSentFromWorkflow() = StatisticsFeatureDescription("Workflow", "emailNotificationToUserWasSentFromWorkflow")

    @Bean
    open fun jabberNotificationToUserWasSentFromWorkflow() = StatisticsFeatureDescription("Workflow", "jabberNotificationToUserWasSentFromWorkflow")

    @Bean
    open fun principalManager() = PrincipalManager()

    @Bean
    open fun customTypesManager() = CustomFieldTypeManager()

    /** The application's rule engine (the event merge consumer autowires it by this name). */
    @Bean
    open fun ruleEngine(): RuleEngine = RuleEngineImpl()

    /** On unless the setting feature.slackIntegration is false. */
    @Bean
    open fun slackIntegrationFeatureFlag(): FeatureFlag = object : GlobalAbstractFeatureFlag("feature.slackIntegration", true) {
        override fun getDisplayedName() = "Slack integration"
    }
}
