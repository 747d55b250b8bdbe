// Stand-in for the host server's own beans: the host services that the module looks up by name.
package jetbrains.host

import org.springframework.context.annotation.Configuration

@Configuration
open class HostBeans
