// Stand-in for the host's location service: the server's context path and absolute URLs, from the base URL setting.
package jetbrains.charisma.service

import webr.framework.url.UrlUtil
import java.net.URI

class LocationService {
    val contextPath: String get() = UrlUtil.getContextPath()

    /** A site-absolute path ("/context/...") as a full URL; sign-in happens when it is opened. */
    fun getAbsoluteUrlWithAuth(path: String): String = URI.create(UrlUtil.getBaseUrl()).resolve(path).toString()
}

val locationService = LocationService()
