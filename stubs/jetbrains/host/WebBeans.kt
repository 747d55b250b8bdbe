// Stand-in for the host web layer's beans: the sign-in navigation.
package jetbrains.host

import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class WebBeans {
    @Bean open fun securityNavigator() = SecurityNavigator()
}
