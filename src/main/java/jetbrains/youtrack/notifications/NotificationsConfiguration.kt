/*
 * Spring configuration that wires the notification module: the persistent classes of its stored
 * entities, the two stored singleton entities for the scheme and durability, the template group
 * tree, the FreeMarker template pipeline, renderers, analyzers and lifecycle beans. Template text
 * flows from notificationTemplateLoader into defaultNotificationTemplateConfiguration, which
 * notificationConfigurationProvider hands to templateRenderer. The class and its methods are open
 * and marked @Configuration, so Spring proxies them. A direct call such as rootGroup() or
 * notificationTemplateLoader() inside another bean method therefore returns the same singleton
 * bean, not a fresh object.
 */
package jetbrains.youtrack.notifications

import freemarker.template.ObjectWrapper
import jetbrains.charisma.smartui.parser.search.Parser
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.NotificationFilter
import jetbrains.youtrack.event.refactoring.EventRecoveryInit
import jetbrains.youtrack.notifications.analyzer.NotificationFilters
import jetbrains.youtrack.notifications.analyzer.NotificationIssueAnalyzer
import jetbrains.youtrack.notifications.analyzer.ReasonStatistics
import jetbrains.youtrack.notifications.controller.CascadeTemplateLoader
import jetbrains.youtrack.notifications.controller.CompositeLocalizedPredefinedTemplatesLoader
import jetbrains.youtrack.notifications.controller.FreemarkerConfiguration
import jetbrains.youtrack.notifications.controller.NotificationConfigurationExtension
import jetbrains.youtrack.notifications.controller.NotificationConfigurationExtensions
import jetbrains.youtrack.notifications.controller.NotificationExceptionHandler
import jetbrains.youtrack.notifications.controller.NotificationFreemarkerConfigurationProvider
import jetbrains.youtrack.notifications.controller.NotificationTemplatePreviewRenderer
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer
import jetbrains.youtrack.notifications.controller.ProjectTemplatesUtil
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateLoader
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager
import jetbrains.youtrack.notifications.durability.DurabilityRestart
import jetbrains.youtrack.notifications.durability.NotificationDurabilityImpl
import jetbrains.youtrack.notifications.main.NotificationGroup
import jetbrains.youtrack.notifications.main.NotificationLifecycleListener
import jetbrains.youtrack.notifications.main.NotificationTemplateTranslator
import jetbrains.youtrack.notifications.main.TestDataBuilder
import jetbrains.youtrack.notifications.persistence.CustomNotificationTemplateImpl
import jetbrains.youtrack.notifications.persistence.DefaultNotificationTemplateImpl
import jetbrains.youtrack.notifications.persistence.NotificationManagementImpl
import jetbrains.youtrack.notifications.persistence.NotificationTemplateImpl
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl
import jetbrains.youtrack.notifications.persistence.WF_NotifyImpl
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.notifications.releaseNotes.ReleaseNotesTemplateConfiguration
import jetbrains.youtrack.notifications.util.PlainTextUtil
import kotlinx.dnq.query.firstOrNull
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Lazy

/**
 * The module's beans that carry no annotation of their own, and its persistent classes.
 */
@Configuration
open class NotificationsConfiguration {
    /**
     * Runs when Spring creates the configuration object, before any of its bean methods, so the
     * three template entity types are already registered under the NotificationTemplate supertype
     * when the persistent-class beans start.
     */
    init {
        listOf("CustomNotificationTemplate", "DefaultNotificationTemplate", "ProjectNotificationTemplate").forEach {
            DnqUtils.SUPERTYPES[it] = "NotificationTemplate"
        }
    }

    /**
     * Spring calls run() on each of these persistent-class beans right after creating it; the
     * entity beans below take some of them as parameters so that they are created only afterwards.
     */
    @Bean(initMethod = "run") open fun notificationManagementImpl() = NotificationManagementImpl()
    @Bean(initMethod = "run") open fun notificationDurabilityImpl() = NotificationDurabilityImpl()
    @Bean(initMethod = "run") open fun notificationTemplateImpl() = NotificationTemplateImpl()
    @Bean(initMethod = "run") open fun customNotificationTemplateImpl() = CustomNotificationTemplateImpl()
    @Bean(initMethod = "run") open fun defaultNotificationTemplateImpl() = DefaultNotificationTemplateImpl()
    @Bean(initMethod = "run") open fun projectNotificationTemplateImpl() = ProjectNotificationTemplateImpl()
    @Bean(initMethod = "run") open fun wfNotifyImpl() = WF_NotifyImpl()

    /** The one scheme entity, found or created; a new one starts on the digest scheme. */
    @Bean open fun notificationManagement(impl: NotificationManagementImpl): Entity = DnqUtils.getTransientStore().transactional {
        // Spring resolves impl before calling this method, so the management persistent class has
        // already run when the query executes. The first stored management entity is reused, and
        // only an empty store leads to a new one; AnalysisTest later flips its
        // useDeprecatedNotificationScheme property to switch schemes.
        XdNotificationManagement.all().firstOrNull()?.entity
                ?: NotificationManagementImpl.constructor().apply { setProperty("useDeprecatedNotificationScheme", false) }
    }

    /**
     * The impl parameter likewise makes the durability persistent class initialize first, and the
     * entity is read inside a transaction on the transient store.
     */
    @Bean open fun notificationDurability(impl: NotificationDurabilityImpl): Entity =
            DnqUtils.getTransientStore().transactional { XdNotificationDurability.get().entity }

    /**
     * Its name is the first segment of every group path; CoreTest expects paths such as
     * notifications/digest/issue_digest beneath it.
     */
    @Bean open fun rootGroup() = NotificationGroup().apply { name = "notifications" }

    @Bean open fun miscellaneousGroup() = NotificationGroup().apply {
        name = "miscellaneous"
        setL10n_title_id("NotificationGroup.Miscellaneous_group_title")
        // CoreTest expects this group third among the root's subgroups, after digest and granular.
        ordinal = 2
        // The proxied call returns the rootGroup bean itself, so this group hangs under the same
        // root that other beans see.
        parentGroup = rootGroup()
    }

    @Bean open fun notificationTemplateLoader() = CascadeTemplateLoader().apply {
        // The cascade receives the user-defined loader first and the localized predefined loader
        // second.
        setLoaders(listOf(UserDefinedTemplateLoader(), CompositeLocalizedPredefinedTemplatesLoader()))
    }

    /**
     * Spring calls loadSharedData only after the apply block below has set the loader, wrapper,
     * encoding and exception handler.
     */
    @Bean(initMethod = "loadSharedData")
    open fun defaultNotificationTemplateConfiguration(freemarkerObjectWrapper: ObjectWrapper) =
            FreemarkerConfiguration("Default notification configuration").apply {
                templateLoader = notificationTemplateLoader()
                objectWrapper = freemarkerObjectWrapper
                defaultEncoding = "utf-8"
                // With localized lookup off, FreeMarker looks up only the exact template name and
                // never tries locale-suffixed variants of it.
                localizedLookup = false
                // A zero update delay makes FreeMarker check the template source for changes on
                // every lookup, so an edited stored template is used at once.
                templateUpdateDelayMilliseconds = 0L
                templateExceptionHandler = NotificationExceptionHandler()
            }

    /** The release notes view gives its template the wiki directive itself, so no shared data is loaded. */
    @Bean open fun releaseNotesTemplateConfiguration() = ReleaseNotesTemplateConfiguration("Release notes configuration")

    /**
     * Spring injects the FreeMarker configuration bean defined above as the provider's default.
     */
    @Bean open fun notificationConfigurationProvider(defaultNotificationTemplateConfiguration: FreemarkerConfiguration) =
            NotificationFreemarkerConfigurationProvider().apply { defaultConfiguration = defaultNotificationTemplateConfiguration }

    /**
     * Spring collects the NotificationConfigurationExtension beans of the context into this list.
     */
    @Bean open fun notificationConfigurationExtensions(extensions: List<NotificationConfigurationExtension>) =
            NotificationConfigurationExtensions().apply { setExtensions(extensions) }

    @Bean(initMethod = "init") open fun projectTemplatesUtil() = ProjectTemplatesUtil()

    @Bean open fun templateRenderer(notificationConfigurationProvider: NotificationFreemarkerConfigurationProvider) =
            NotificationTemplateRenderer().apply { setConfigurationProvider(notificationConfigurationProvider) }

    @Bean open fun previewTemplateRenderer() = NotificationTemplatePreviewRenderer()
    @Bean open fun previewTestDataBuilder() = TestDataBuilder()
    @Bean open fun userTemplateManager() = UserDefinedTemplateManager()
    @Bean open fun plainTextUtil() = PlainTextUtil()
    @Bean open fun reasonStatistics() = ReasonStatistics()

    /** Lazy: its constructor reads the predefined saved searches, which the host has by the first analysis. */
    @Bean @Lazy open fun notificationIssueAnalyzer(parser: Parser) = NotificationIssueAnalyzer(parser)

    /**
     * The same collection injection, here for the NotificationFilter beans.
     */
    @Bean open fun notificationFilters(filters: List<NotificationFilter>) = NotificationFilters().apply { setFilters(filters) }

    @Bean open fun notificationLifecycleListener() = NotificationLifecycleListener()
    /**
     * DurabilityRestart receives the event recovery component through its setter before the bean
     * is handed out.
     */
    @Bean open fun durabilityRestart(eventRecoveryInit: EventRecoveryInit) = DurabilityRestart().apply { setEventRecoveryInit(eventRecoveryInit) }
    @Bean open fun notificationTemplateTranslator() = NotificationTemplateTranslator()
}
