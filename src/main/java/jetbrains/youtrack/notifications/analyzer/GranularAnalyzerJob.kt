/*
 * Builds the per-recipient notification jobs for an issue change in the granular style, as a
 * variant of the digest analyzer job. appendSendJobs runs with the recipient as the temporary
 * server principal. It keeps only visible events and wraps them in one change adapter. For a new
 * issue it then emits a single created or unresolved notification. Otherwise it walks the
 * adapters: each comment or vote event yields its own jobs, tag events yield nothing, and every
 * other category folds into at most one updated notification after the loop. Each kind is gated by
 * truncating the composite reason to its rule type, and a null result skips that kind.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.plugins.NotificationsUserProfile
import jetbrains.charisma.service.issueAssignee
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.adapter.CommentTextEventAdapter
import jetbrains.youtrack.event.adapter.VotersEventAdapter
import jetbrains.youtrack.notifications.accessData.GranularIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter
import jetbrains.youtrack.notifications.main.GranularIssueCommentedNotificationCase
import jetbrains.youtrack.notifications.main.GranularIssueCreatedNotificationCase
import jetbrains.youtrack.notifications.main.GranularIssueUnresolvedNotificationCase
import jetbrains.youtrack.notifications.main.GranularIssueUpdatedNotificationCase
import jetbrains.youtrack.notifications.main.GranularIssueVotedNotificationCase
import jetbrains.youtrack.notifications.main.GranularNotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

@Deprecated("""Granular notifications are not maintained""")
class GranularAnalyzerJob(issue: XdIssue, merge: EventMerge, adapters: List<EventNotificationAdapter>, created: Boolean, cumulativeMask: Int) : DigestAnalyzerJob(issue, merge, adapters, created, cumulativeMask) {
  /**
   * Returns the companion constant, replacing the digest job's prefix for jobs created here.
   */
  override val jobTypePrefix: String
    get() = GRANULAR_JOB_TYPE_PREFIX

  override fun appendSendJobs(recipient: XdUser, reason: CompositeReason, parcel: MutableList<NotificationJob>) {
    // The principal is set before the visibility filter and all job creation, and the finally
    // block always unsets it, even when building jobs throws.
    val manager: PrincipalManager = principalManager
    try {
      manager.setTemporaryServerPrincipal(recipient.entity)
      var adapters: Iterable<EventNotificationAdapter> = this.adapters
      // The filtered list feeds both the change adapter and the category loop, so hidden events
      // affect neither the change description nor which notifications are sent.
      adapters = adapters.filter({ it -> it.getEvent().isVisible() })
      var change: IIssueChangeAdapter = this.createIssueChangeAdapter(adapters)
      // For a created issue the category loop is skipped entirely, so comments or votes bundled
      // with the creation produce no separate notifications.
      if (issueCreated) {
        var issueCreatedReason: CompositeReason? = reason.truncate(RuleType.NOTIFY_ON_NEW_ISSUE)
        if (issueCreatedReason != null) {
          parcel.addAll(this.createGranularCreatedJobs(recipient, change, issueCreatedReason))
        }
      } else {
        var viaCluster: Boolean = false
        // viaCluster can be true only when the issue is a duplicate cluster root or member and the
        // recipient's profile enables cluster notifications; it is passed on as
        // "only_via_duplicate".
        if (this.isDuplicateClusterRoot || this.isDuplicateClusterMember) {
          var notificationsProfile: NotificationsUserProfile = userProfileService.getNotificationsProfile(recipient.entity)
          viaCluster = notificationsProfile.isDuplicateClusterNotificationsEnabled
        }
        var issueUpdated: Boolean = false
        var issueResolved: Boolean = false
        // Comment and vote adapters produce jobs per adapter, so two comment events give two
        // commented notifications, while all other changes only set flags.
        for (adapter: EventNotificationAdapter in adapters) {
          var cat: EventCategory? = adapter.getAdaptedEventCategory()
          // Categories are compared by identity (===) against the instances returned by the
          // service locator, not by equality.
          if (cat === this.commentTextCategory) {
            var jobs: List<NotificationJob>? = null
            // When truncation returns null, jobs stays null and nothing is added for this comment.
            reason.truncate(RuleType.NOTIFY_ON_COMMENT_POST)?.let({ it -> 
              jobs = this.createGranularCommentedJobs(adapter, recipient, change, it, viaCluster)
            })
            jobs?.let({ it -> 
              parcel.addAll(it)
            })
          } else if (cat === this.tagsCategory) {
            // tag changes produce no notification here
          } else if (cat === this.votersCategory) {
            var jobs: List<NotificationJob>? = null
            reason.truncate(RuleType.NOTIFY_ON_VOTE)?.let({ it -> 
              jobs = this.createGranularVotedJobs(adapter, recipient, change, it, viaCluster)
            })
            jobs?.let({ it -> 
              parcel.addAll(it)
            })
          } else if (cat === this.issueResolvedCategory) {
            issueResolved = true
          } else {
            issueUpdated = true
          }
        }
        var issueUpdatedReason: CompositeReason? = null
        // A resolve takes precedence over other updates. For example, a resolve plus a field edit
        // is gated only by NOTIFY_ON_ISSUE_RESOLVE, so a recipient matching only the update rule
        // gets no notification.
        if (issueResolved) {
          issueUpdatedReason = reason.truncate(RuleType.NOTIFY_ON_ISSUE_RESOLVE)
        } else {
          if (issueUpdated) {
            issueUpdatedReason = reason.truncate(RuleType.NOTIFY_ON_ISSUE_UPDATE)
          }
        }
        issueUpdatedReason?.let({ it -> 
          parcel.addAll(this.createGranularUpdatedJobs(recipient, change, it, viaCluster))
        })
      }
    } finally {
      manager.unsetTemporaryServerPrincipal()
    }
  }

  override fun createIssueChangeAdapter(adapters: Iterable<EventNotificationAdapter>): IIssueChangeAdapter {
    // Receives the already filtered adapters from appendSendJobs together with the merge and the
    // changed issue.
    return GranularIssueChangeAdapter(adapters, merge, changedIssue)
  }

  private fun createGranularCreatedJobs(recipient: XdUser, change: IIssueChangeAdapter, reason: CompositeReason): List<NotificationJob> {
    // An assignee receiving a new issue that is not fixed gets the unresolved case instead of the
    // created one. This path checks isFixed, whereas the update path checks isResolved.
    var assignedAndUnresolved: Boolean = this.isAssignedTo(recipient.entity) && !changedIssue.isFixed
    var gnc: GranularNotificationCase = if (assignedAndUnresolved) this.granularUnresolvedNotification else this.granularCreatedNotification
    var data: NotificationData = gnc.createData(this.sender.entity, recipient.entity, changedIssue, change, reason)
    // Created notifications never carry the duplicate-cluster flag, because viaCluster is not
    // computed on the creation path.
    data.set("only_via_duplicate", false)
    return notificationChannelService.createJobs(gnc, data, this.sender, recipient, reason, this.changedIssue)
  }

  private fun createGranularUpdatedJobs(recipient: XdUser, change: IIssueChangeAdapter, reason: CompositeReason, viaCluster: Boolean): List<NotificationJob> {
    var assignedAndUnresolved: Boolean = this.isAssignedTo(recipient.entity) && !changedIssue.isResolved
    var gnc: GranularNotificationCase = if (assignedAndUnresolved) this.granularUnresolvedNotification else this.granularUpdatedNotification
    var data: NotificationData = gnc.createData(this.sender.entity, recipient.entity, this.changedIssue, change, reason)
    data.set("only_via_duplicate", viaCluster)
    return notificationChannelService.createJobs(gnc, data, this.sender, recipient, reason, this.changedIssue)
  }

  private fun createGranularCommentedJobs(adapter: EventNotificationAdapter?, recipient: XdUser, change: IIssueChangeAdapter, reason: CompositeReason, viaCluster: Boolean): List<NotificationJob> {
    // The cast requires a CommentTextEventAdapter; the caller only passes adapters of the comment
    // text category, and a null adapter fails the cast.
    var comment: Entity = (adapter as CommentTextEventAdapter).getComment()
    // A non-null old property value marks an edited comment rather than a newly posted one.
    var updated: Boolean = adapter.getEvent().getOldPropertyValue() != null
    var data: NotificationData = this.granularCommentedNotification.createData(this.sender.entity, recipient.entity, this.changedIssue, change, reason)
    data.set("comment", comment)
    data.set("comment_updated", updated)
    data.set("only_via_duplicate", viaCluster)
    return notificationChannelService.createJobs(this.granularCommentedNotification, data, this.sender, recipient, reason, this.changedIssue)
  }

  private fun createGranularVotedJobs(adapter: EventNotificationAdapter?, recipient: XdUser, change: IIssueChangeAdapter, reason: CompositeReason, viaCluster: Boolean): List<NotificationJob> {
    // Reads the issue's current "votes" value; the non-null Int cast throws if the value is
    // missing or of another type.
    var votes: Int = this.changedIssue.get("votes") as Int
    // Any removed voter marks the event as an unvote, even if voters were also added.
    var unvote: Boolean = (adapter as VotersEventAdapter).getRemovedValues().isNotEmpty()
    var data: NotificationData = this.granularVotedNotification.createData(this.sender.entity, recipient.entity, this.changedIssue, change, reason)
    data.set("votes", votes)
    data.set("unvote", unvote)
    data.set("only_via_duplicate", viaCluster)
    return notificationChannelService.createJobs(this.granularVotedNotification, data, this.sender, recipient, reason, this.changedIssue)
  }

  private fun isAssignedTo(to: Entity): Boolean {
    // Looks up the assignee field by its default-locale name. The safe cast turns a non-entity or
    // empty value into null, so an unassigned issue never matches.
    return this.changedIssue.getFieldValue(issueAssignee.getFieldName(LocaleUtil.DEFAULT_LOCALE)) as? Entity == to
  }

  /**
   * Each access queries the service locator again; nothing is cached in the job.
   */
  private val granularUnresolvedNotification: GranularIssueUnresolvedNotificationCase
    get() {
      return ServiceLocator.getBean("granularIssueUnresolvedNotificationCase") as GranularIssueUnresolvedNotificationCase
    }

  private val granularUpdatedNotification: GranularIssueUpdatedNotificationCase
    get() {
      return ServiceLocator.getBean("granularIssueUpdatedNotificationCase") as GranularIssueUpdatedNotificationCase
    }

  private val granularCreatedNotification: GranularIssueCreatedNotificationCase
    get() {
      return ServiceLocator.getBean("granularIssueCreatedNotificationCase") as GranularIssueCreatedNotificationCase
    }

  private val granularCommentedNotification: GranularIssueCommentedNotificationCase
    get() {
      return ServiceLocator.getBean("granularIssueCommentedNotificationCase") as GranularIssueCommentedNotificationCase
    }

  private val granularVotedNotification: GranularIssueVotedNotificationCase
    get() {
      return ServiceLocator.getBean("granularIssueVotedNotificationCase") as GranularIssueVotedNotificationCase
    }

  /**
   * The identity checks in appendSendJobs match only if this lookup returns the same instance that
   * adapters report as their category.
   */
  private val commentTextCategory: EventCategory
    get() {
      return ServiceLocator.getBean("commentTextCategory") as EventCategory
    }

  private val tagsCategory: EventCategory
    get() {
      return ServiceLocator.getBean("tagsCategory") as EventCategory
    }

  private val votersCategory: EventCategory
    get() {
      return ServiceLocator.getBean("votersCategory") as EventCategory
    }

  private val issueResolvedCategory: EventCategory
    get() {
      return ServiceLocator.getBean("issueResolvedCategory") as EventCategory
    }

  companion object {
    private val GRANULAR_JOB_TYPE_PREFIX: String = "~GR_AJ"

  }
}
