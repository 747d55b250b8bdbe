// Stand-in for the host's application API: the accessor of the rule engine bean.
package jetbrains.youtrack.api.application

import jetbrains.springframework.configuration.runtime.ServiceLocator

val ruleEngine: RuleEngine get() = ServiceLocator.getBean("ruleEngine") as RuleEngine
