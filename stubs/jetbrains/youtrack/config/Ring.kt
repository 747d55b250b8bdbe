// Stand-in for the host's Hub configuration: whether Hub is used (setting host.hub.enabled) and its URLs
// (setting host.hub.url, by default <base URL>/hub).
package jetbrains.youtrack.config

import jetbrains.charisma.ring.ringDataStore
import jetbrains.exodus.entitystore.Entity
import webr.framework.url.UrlUtil

class RingConfig {
    val isEnabled: Boolean get() = System.getProperty("host.hub.enabled").toBoolean()
}

class RingUrls {
    fun getAbsoluteHubUserAvatarUrl(user: Entity): String =
        System.getProperty("host.hub.url", UrlUtil.getBaseUrl() + "/hub").trimEnd('/') + "/api/rest/avatar/" + ringDataStore.getUserRingId(user)
}

val ringConfig = RingConfig()
val ringUrls = RingUrls()
