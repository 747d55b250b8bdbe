/*
 * Exposes notification service beans as top-level properties. Each getter looks its bean up by
 * name in the ServiceLocator on every read and casts it to the expected type. A missing bean or a
 * wrong type therefore surfaces only when the property is used, either as a lookup failure or as a
 * ClassCastException.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.durability.NotificationDurabilityFeatureFlag
import jetbrains.youtrack.notifications.sending.NotificationChannelServiceImpl
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor

/**
 * AbstractAnalyzerJob.execute reads this on every run to gather each analysis result.
 */
val reasonStatistics get() = ServiceLocator.getBean("reasonStatistics") as ReasonStatistics

val notifyingAnalyzerJobProcessor get() = ServiceLocator.getBean("notifyingAnalyzerJobProcessor") as JobProcessor

val notificationIssueAnalyzer get() = ServiceLocator.getBean("notificationIssueAnalyzer") as NotificationIssueAnalyzer

val notificationFilters get() = ServiceLocator.getBean("notificationFilters") as NotificationFilters

val notificationChannelService get() = ServiceLocator.getBean("notificationChannelService") as NotificationChannelServiceImpl

val notificationDurabilityFeatureFlag get() = ServiceLocator.getBean("notificationDurabilityFeatureFlag") as NotificationDurabilityFeatureFlag

val notificationJobProcessor get() = ServiceLocator.getBean("notificationJobProcessor") as NotificationJobProcessor
