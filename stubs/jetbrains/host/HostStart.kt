// Stand-in for the host server's start: builds the Spring context of the module and the host stand-ins,
// registers the module's model plugin, runs its lifecycle listeners, job processors and cron scheduling, and serves HTTP
// (the REST resources under /api/, behind the sign-in).
package jetbrains.host

import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.entitystore.MemoryEntityStore
import jetbrains.gap.resource.GapServlet
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.notifications.NotificationsXdModelPlugin
import kotlinx.dnq.XdModel
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File
import java.net.InetSocketAddress
import java.util.EnumSet
import java.util.Properties
import javax.servlet.DispatcherType
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class Host(val context: AnnotationConfigApplicationContext, val server: Server) {
    val port get() = (server.connectors[0] as org.eclipse.jetty.server.ServerConnector).localPort
}

object HostStart {
    /** Loads the settings file (host.properties, or the file named by -Dhost.settings) under the system properties. */
    fun loadSettings() {
        val file = File(System.getProperty("host.settings", "host.properties"))
        if (!file.exists()) return
        val settings = Properties().apply { file.reader().use { load(it) } }
        settings.stringPropertyNames().forEach { if (System.getProperty(it) == null) System.setProperty(it, settings.getProperty(it)) }
    }

    fun start(): Host {
        loadSettings()
        val store = MemoryEntityStore(readOnly = java.lang.Boolean.getBoolean("host.store.readOnly"))
        LegacyStoreContainer.store = store
        val context = AnnotationConfigApplicationContext()
        context.beanFactory.registerSingleton("persistentEntityStore", store)
        context.scan("jetbrains.youtrack.notifications", "jetbrains.host")
        ServiceLocator.setApplicationContext(context)
        context.refresh()
        XdModel.registerPlugin(NotificationsXdModelPlugin())
        context.getBeansOfType(JobProcessor::class.java).values.forEach { it.start() }
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
        context.getBean(CronSchedulings::class.java).start()

        val server = Server(InetSocketAddress(System.getProperty("host.http.host", "localhost"), Integer.getInteger("host.http.port", 8080)))
        server.handler = ServletContextHandler().apply {
            addServlet(ServletHolder(object : HttpServlet() {
                override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
                    resp.contentType = "text/plain"
                    resp.writer.print("notifications host is running")
                }
            }), "/")
            addServlet(ServletHolder(GapServlet(context)), "/api/*")
            addFilter(FilterHolder(SignInFilter()), "/api/*", EnumSet.of(DispatcherType.REQUEST))
            WebrDispatcher.install(this)
        }
        server.start()
        return Host(context, server)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val host = start()
        println("Listening on http://localhost:${host.port}/")
        host.server.join()
    }
}
