/*
 * Handles event merges for notifications. Each merge goes to MergedEventAnalyzer. When the
 * durability feature flag is on, the start of a merge is recorded. At the end, the merge is
 * released if the analyzer did not queue it. Notifications count as enabled only when neither this
 * rule engine nor the injected one ignores the current thread and at least one channel is enabled.
 */
package jetbrains.youtrack.notifications.merge

import jetbrains.charisma.main.RuleEngineImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.notifications.analyzer.MergedEventAnalyzer
import jetbrains.youtrack.notifications.durability.NotificationDurabilityFeatureFlag
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.sending.NotificationChannelService

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class NotificationEventMergeConsumer : RuleEngineImpl(), EventMergeConsumer {

    @Autowired
    private lateinit var ruleEngine: RuleEngine

    @Autowired
    private lateinit var notificationDurabilityFeatureFlag: NotificationDurabilityFeatureFlag

    @Autowired
    private lateinit var notificationChannelService: NotificationChannelService

    /**
     * A getter is evaluated on every read, so it reflects the current thread's ignore flags at
     * call time.
     */
    private val isNotificationsEnabled: Boolean
        get() = !ruleEngine.isIgnoreThread &&
                !isIgnoreThread &&
                notificationChannelService.hasEnabledChannels()

    override fun onMerge(merge: EventMerge) {
        var wasQueuedForAnalysis = MergedEventAnalyzer.analyze(merge, true)
        // The release happens only for merges the analyzer did not queue. With the flag off,
        // nothing is recorded or released.
        if (!wasQueuedForAnalysis && notificationDurabilityFeatureFlag.isEnabled)
            XdNotificationDurability.get().releaseMerge(merge)
    }

    override fun isEnabled(issue: Entity): Boolean = isNotificationsEnabled

    override fun onMergeStart(event: Entity) {
        if (notificationDurabilityFeatureFlag.isEnabled)
            // Converts the event to XdAbstractEvent before recording it. This pairs with the
            // release in onMerge.
            XdNotificationDurability.get().registerMergeStart(event.toXd<XdAbstractEvent>())
    }
}
