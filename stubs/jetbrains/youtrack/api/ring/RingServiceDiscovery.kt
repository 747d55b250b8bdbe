// Stand-in for the host's Hub service discovery: the services named in the setting host.hub.services (default "slack"),
// each from the settings host.<name>.url, host.<name>.serviceId (default the name) and host.<name>.secret (default empty).
package jetbrains.youtrack.api.ring

class RingServiceDiscovery {
    class Service(val homeUrl: String, val id: String, val secret: String)

    /** The first configured service whose name the type contains (ignoring case), if its URL is set. */
    fun firstByType(type: String): Service? =
        System.getProperty("host.hub.services", "slack").split(',').map { it.trim() }
            .firstOrNull { type.contains(it, ignoreCase = true) && System.getProperty("host.$it.url") != null }
            ?.let { Service(System.getProperty("host.$it.url"), System.getProperty("host.$it.serviceId", it), System.getProperty("host.$it.secret", "")) }
}
