// Stand-in for the host's event beans: the event categories, the event markers, the rollback service and the merge dispatcher.
package jetbrains.host

import jetbrains.charisma.event.EventMarker
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.adapter.AbstractEventNotificationAdapter
import jetbrains.youtrack.event.adapter.AttachmentsEventAdapter
import jetbrains.youtrack.event.adapter.CommentTextEventAdapter
import jetbrains.youtrack.event.adapter.EntityCustomFieldEventAdapter
import jetbrains.youtrack.event.adapter.LinksEventAdapter
import jetbrains.youtrack.event.adapter.VotersEventAdapter
import jetbrains.youtrack.event.merge.EventMergeDispatcher
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.refactoring.EventRecoveryInit
import jetbrains.youtrack.event.rollback.ConvertionUtils
import jetbrains.youtrack.event.rollback.IEventRollbackService
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class EventBeans {
    private fun plain(event: Event, category: EventCategory): EventNotificationAdapter =
        object : AbstractEventNotificationAdapter<Any?>(event, category) {}

    @Bean open fun issueCreatedCategory() = EventCategory("created", RuleType.NOTIFY_ON_NEW_ISSUE, ::plain)
    @Bean open fun summaryCategory() = EventCategory("summary", RuleType.NOTIFY_ON_ISSUE_UPDATE, ::plain)
    @Bean open fun descriptionCategory() = EventCategory("description", RuleType.NOTIFY_ON_ISSUE_UPDATE, ::plain)
    @Bean open fun commentTextCategory() = EventCategory("comments", RuleType.NOTIFY_ON_COMMENT_POST, ::CommentTextEventAdapter)
    @Bean open fun tagsCategory() = EventCategory("tags", RuleType.NOTIFY_ON_ISSUE_UPDATE, ::plain)
    @Bean open fun votersCategory() = EventCategory("votes", RuleType.NOTIFY_ON_VOTE, ::VotersEventAdapter)
    @Bean open fun issueResolvedCategory() = EventCategory("resolved", RuleType.NOTIFY_ON_ISSUE_RESOLVE, ::plain)
    @Bean open fun attachmentsCategory() = EventCategory("attachments", RuleType.NOTIFY_ON_ISSUE_UPDATE, ::AttachmentsEventAdapter)
    @Bean open fun linksCategory() = EventCategory("links", RuleType.NOTIFY_ON_ISSUE_UPDATE, ::LinksEventAdapter)
    @Bean open fun customFieldCategory() = EventCategory("fields", RuleType.NOTIFY_ON_ISSUE_UPDATE, ::EntityCustomFieldEventAdapter)

    @Bean open fun silentApplyEventMarker() = EventMarker(1)
    @Bean open fun systemApplyEventMarker() = EventMarker(2)

    @Bean open fun eventRollbackService() = IEventRollbackService { issue -> ConvertionUtils.getIssueEvents(issue).asReversed() }

    @Bean open fun eventRecoveryInit() = EventRecoveryInit()

    @Bean(initMethod = "run") open fun abstractPersistentEventImpl() = AbstractPersistentEventImpl()

    @Bean open fun eventMergeDispatcher(consumers: ObjectProvider<EventMergeConsumer>) = EventMergeDispatcher(consumers)
}
