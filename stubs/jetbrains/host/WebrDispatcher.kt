// Stand-in for the host web layer's request processor: serves the pages of the module's controllers at
// GET /<controller>[/<id>]?<parameters> and runs their events, posted to the same address, behind the sign-in.
package jetbrains.host

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import webr.framework.textBuilder.TBuilderContext
import webr.framework.url.UrlUtil
import java.net.URI
import java.net.URLDecoder
import java.util.EnumSet
import java.util.UUID
import javax.servlet.DispatcherType
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * A page answers with its HTML and the header X-Window-Id. The page's components stay with that window: an event is
 * posted with the parameters windowId, event (e.g. "Page.find:click", or "Page:methodCall_send") and the values of
 * the page's inputs by name, by the user the page was built for; it answers with the responses of the components as
 * JSON: [{"kind": "info"|"error"|"eval"|"refresh", "target": element id, "text": ...}]. An action that is not a page
 * answers with another page's address, which is served in its place.
 */
class WebrDispatcher : HttpServlet() {
    private class Window(val controller: String, val user: Entity, val root: TemplateComponent)

    private val windows = HashMap<String, Window>()

    private val currentUser get() = ServiceLocator.getBean("currentUser") as CurrentUserProvider

    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) =
        serve(req.servletPath.removePrefix("/"), req.pathInfo?.removePrefix("/")?.ifEmpty { null },
            req.parameterMap.mapValues { it.value.first() }, resp)

    private fun serve(name: String, id: String?, parameters: Map<String, String>, resp: HttpServletResponse) {
        val windowId = UUID.randomUUID().toString()
        val action = factories.getValue(name).createAction(id, windowId)
        action.setRequestParameters(parameters)
        if (action !is TemplateActionController) {
            val target = URI(action.enter().target)
            val path = target.rawPath.removePrefix(UrlUtil.getContextPath()).removePrefix("/").split("/", limit = 2)
            return serve(path[0], path.getOrNull(1)?.let { decode(it) }, query(target.rawQuery), resp)
        }
        val builderContext = TBuilderContext()
        val page = transactional(action.isTransactional) {
            action.createTemplateComponent(builderContext)?.let { root ->
                TemplateComponent.buildTemplateComponent(root, builderContext)
                synchronized(windows) { windows[windowId] = Window(name, currentUser.get(), root) }
                builderContext.toString()
            }
        } ?: return resp.sendError(HttpServletResponse.SC_FORBIDDEN)
        resp.setHeader("X-Window-Id", windowId)
        resp.contentType = "text/html;charset=utf-8"
        resp.writer.print(page)
    }

    override fun doPost(req: HttpServletRequest, resp: HttpServletResponse) {
        val window = synchronized(windows) { windows[req.getParameter("windowId")] }
        if (window == null || window.controller != req.servletPath.removePrefix("/") || window.user != currentUser.get()) {
            return resp.sendError(HttpServletResponse.SC_FORBIDDEN)
        }
        val event = req.getParameter("event")
        val responses = synchronized(window) {
            DnqUtils.getTransientStore().transactional {
                val handler = components(window.root).firstNotNullOfOrNull { it.getEventHandler(event) } ?: return@transactional null
                handler.handle()
                components(window.root).flatMap { it.takeCommandResponses() }.toList()
            }
        } ?: return resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No handler of $event")
        resp.contentType = "application/json;charset=utf-8"
        resp.writer.print(ObjectMapper().writeValueAsString(responses))
    }

    private fun components(component: TemplateComponent): Sequence<TemplateComponent> = sequenceOf(component) +
        listOfNotNull((component as? LayoutComponent)?.nestedTemplateComponent).asSequence().flatMap { components(it) } +
        TemplateComponent.getChildrenTemplateComponents(component).values.asSequence().flatMap { components(it) }

    private fun <T> transactional(inTransaction: Boolean, block: () -> T): T =
        if (inTransaction) DnqUtils.getTransientStore().transactional(block) else block()

    companion object {
        /** The controllers of the module by name: its concrete ActionFactory classes. */
        private val factories: Map<String, ActionFactory> by lazy {
            ClassPathScanningCandidateComponentProvider(false).apply { addIncludeFilter(AssignableTypeFilter(ActionFactory::class.java)) }
                .findCandidateComponents("jetbrains.youtrack.notifications")
                .map { Class.forName(it.beanClassName).getDeclaredConstructor().newInstance() as ActionFactory }
                .associateBy { it.name }
        }

        /** A path segment: "+" stands for itself. */
        private fun decode(text: String) = URLDecoder.decode(text.replace("+", "%2B"), Charsets.UTF_8)

        private fun query(rawQuery: String?): Map<String, String> = rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8) }

        /** Serves every controller's address through the dispatcher, behind the sign-in. */
        fun install(handler: ServletContextHandler) {
            val servlet = ServletHolder(WebrDispatcher())
            val signIn = FilterHolder(SignInFilter())
            for (name in factories.keys) {
                handler.addServlet(servlet, "/$name/*")
                handler.addFilter(signIn, "/$name/*", EnumSet.of(DispatcherType.REQUEST))
            }
        }
    }
}
