// Stand-in for the host server's issue search beans: the query parser, "me" analysis, sort check, request factory
// and user lookup by login.
package jetbrains.host

import jetbrains.charisma.service.UserFilterService
import jetbrains.charisma.smartui.parser.search.MeUserAnalyzer
import jetbrains.charisma.smartui.parser.search.ParseResultUtil
import jetbrains.charisma.smartui.parser.search.Parser
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SearchBeans {
    @Bean open fun parser(): Parser = Parser()

    @Bean open fun meUserAnalyzer(): MeUserAnalyzer = MeUserAnalyzer()

    @Bean open fun parseResultUtil(): ParseResultUtil = ParseResultUtil()

    @Bean open fun requestBuilderFactory(): RequestBuilderFactory = RequestBuilderFactory()

    @Bean open fun userFilterService(): UserFilterService = UserFilterService()
}
