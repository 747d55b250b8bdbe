/*
 * Builds per-recipient tag or untag notification jobs in the granular style, as a variant of the
 * digest tag analyzer job. For each recipient, appendSendJobs fills one notification data set with
 * the tag entity, the untag flag, a matching header and a false duplicate flag. It then hands that
 * data to the channel service to create the jobs.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.main.GranularIssueTaggedNotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser

@Deprecated("""Granular notifications are not maintained""")
class GranularTagAnalyzerJob(merge: EventMerge, tag: XdIssueTag, tagger: XdUser, untag: Boolean) : DigestTagAnalyzerJob(merge, tag, tagger, untag) {
  /**
   * Looked up once when the job is constructed, unlike the per-access lookups in the issue
   * analyzer job.
   */
  private val granularIssueTaggedNotificationCase: GranularIssueTaggedNotificationCase = ServiceLocator.getBean("granularIssueTaggedNotificationCase") as GranularIssueTaggedNotificationCase
  override val jobTypePrefix: String
    get() {
      // The untag flag selects between the two companion prefixes, so added and removed tags yield
      // different job types.
      return if (untag) REMOVED_TAG_OLD_JOB_TYPE_PREFIX else ADDED_TAG_OLD_JOB_TYPE_PREFIX
    }

  override fun appendSendJobs(recipient: XdUser, reason: CompositeReason, parcel: MutableList<NotificationJob>) {
    // No change adapter is passed (null), since a tag job describes only the tag operation.
    var data: NotificationData = this.granularIssueTaggedNotificationCase.createData(this.sender.entity, recipient.entity, this.changedIssue, null, reason)
    data.set("tag", this.tag.entity)
    data.set("untag", this.untag)
    // Always false: tag notifications are not sent through duplicate clusters here.
    data.set("only_via_duplicate", false)
    data.set("header", this.header)
    parcel.addAll(notificationChannelService.createJobs(this.granularIssueTaggedNotificationCase, data, this.sender, recipient, reason, this.changedIssue))
  }

  private val header: YouTrackNotificationHeader
    get() {
      return if (this.untag) YouTrackNotificationHeader.ISSUE_UNTAGGED else YouTrackNotificationHeader.ISSUE_TAGGED
    }

  companion object {
    private val ADDED_TAG_OLD_JOB_TYPE_PREFIX: String = "~TA_AJ"
    private val REMOVED_TAG_OLD_JOB_TYPE_PREFIX: String = "~TR_AJ"

  }
}
