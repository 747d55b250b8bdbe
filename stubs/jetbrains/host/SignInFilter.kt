// Stand-in for the host's sign-in: takes the caller's login from HTTP Basic authorization (no password check)
// and runs the request as that user; a request without a known login is refused with 401.
package jetbrains.host

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import webr.framework.controller.BaseApplication
import java.util.Base64
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Looks up the login's XdUser in its own transaction, then sets that user as the current user and
 * the request as the current request for the chain, and clears both afterwards even when the chain
 * throws.
 */
class SignInFilter : Filter {
    override fun init(config: FilterConfig) {}

    override fun destroy() {}

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        val login = (request as HttpServletRequest).getHeader("Authorization")?.removePrefix("Basic ")
            ?.let { String(Base64.getDecoder().decode(it)).substringBefore(':') }
        val user = login?.let { DnqUtils.getTransientStore().transactional { XdUser.filter { u -> u.login == login }.firstOrNull() } }
        if (user == null) {
            (response as HttpServletResponse).setHeader("WWW-Authenticate", "Basic realm=\"host\"")
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED)
            return
        }
        val currentUser = ServiceLocator.getBean("currentUser") as CurrentUserProvider
        currentUser.set(user.entity)
        BaseApplication.setRequest(request)
        try {
            chain.doFilter(request, response)
        } finally {
            BaseApplication.setRequest(null)
            currentUser.clear()
        }
    }
}
