/*
 * Builds notification tasks for one merged batch of issue events and turns them into digest send
 * jobs for each recipient. analyze rolls the issue back to its state after the merge and, unless
 * it was just created, to its state before the merge. Each rollback runs in its own transaction
 * and ends with revert(), and each version feeds notificationIssueAnalyzer. Duplicate cluster
 * links and user mentions are handled the same way. analyze sets changedIssue and clusterRoot,
 * which appendSendJobs later reads, so analyze must run first. register passes the jobs on only
 * when durability is switched on.
 */
package jetbrains.youtrack.notifications.analyzer

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.service.userProfileService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils.getTransientStore
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.event.rollback.RollbackMethods
import jetbrains.youtrack.notifications.accessData.DigestIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IssueAdapter
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.cluster.DigestClusterNotificationCase
import jetbrains.youtrack.notifications.durability.MergeReleaseMonitor
import jetbrains.youtrack.notifications.main.DigestIssueNotificationCase
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import mu.KLogging

open class DigestAnalyzerJob(
  protected val issue: XdIssue,
  protected val merge: EventMerge,
  protected var adapters: List<EventNotificationAdapter>,
  protected var issueCreated: Boolean,
  private var cumulativeMask: Int
) : AbstractAnalyzerJob(merge.id, sender = merge.author.toXd()) {

  /**
   * Starts false, so register does nothing unless a caller sets this to true.
   */
  var durable = false

  /**
   * Snapshot of the issue as it was after the merge, set in analyze; reading it before analyze has
   * run throws.
   */
  protected lateinit var changedIssue: IssueSnapshotAdapter
  /**
   * Stays null unless the issue is in a duplicate cluster. For a root it is changedIssue itself;
   * for a member it is the root rolled back to the merge's last timestamp.
   */
  private var clusterRoot: IssueSnapshotAdapter? = null
  /**
   * At most one of these two flags is set; both stay false outside a cluster.
   */
  protected var isDuplicateClusterRoot = false
  protected var isDuplicateClusterMember = false

  /**
   * Built once, inside a transaction because it reads the issue and sender entities, giving "["
   * prefix, issue id, merge id and sender id "]" joined by ID_BLOCK_DELIMITER.
   */
  override val logInfo by lazy {
    getTransientStore().transactional {
      StringBuilder().run {
        append("[")
        append(jobTypePrefix).append(ID_BLOCK_DELIMITER)
        append(issue.idReadable).append(ID_BLOCK_DELIMITER)
        append(merge.id).append(ID_BLOCK_DELIMITER)
        append(sender.entity.toIdString())
        append("]")
        this.toString()
      }
    }
  }

  /**
   * Subclasses override this to tag their log lines with another job type.
   */
  open val jobTypePrefix: String
        get() = DIGEST_JOB_TYPE_PREFIX

  // Analyzes the issue as it was after and (unless just created) before the merged changes,
  // then its duplicate cluster and the user mentions.
  override fun analyze(): NotificationTasks? {
    // A removed or deleted issue yields null rather than an empty task set.
    if (getTransientStore().transactional { issue.isRemoved || issue.deleted }) {
      logger.info("$logInfo didn't start since issue was removed")
      return null
    }

    logger.info("$logInfo started")
    val tasks = NotificationTasks()

    getTransientStore().transactional {
      try {
        logger.debug("$logInfo started analysis of issue in state after change")
        // If the last event's primary entity is already gone, the rollback falls back to the
        // merge's last timestamp.
        val lastPrimaryEntity = merge.lastEvent.primaryEntity!!
        val issueV1 = if (!EntityOperations.isRemoved(lastPrimaryEntity)) {
          RollbackMethods.revertToStateAfter(issue.entity, lastPrimaryEntity)
        } else {
          RollbackMethods.revertToStateAfterTime(issue.entity, merge.lastTimestamp)
        }.toXd<XdIssue>()

        changedIssue = IssueSnapshotAdapter(issueV1.entity)

        // Every analysis writes into the same tasks object, so results from all versions build up
        // together.
        notificationIssueAnalyzer.analyze(issueV1.entity, cumulativeMask, tasks)

        if (issueV1.isInDuplicateCluster) {
          isDuplicateClusterRoot = issueV1.isDuplicateRoot
          isDuplicateClusterMember = !isDuplicateClusterRoot
        }

        if (isDuplicateClusterRoot) {
          logger.debug("$logInfo started cluster members analysis")
          clusterRoot = changedIssue
          notificationIssueAnalyzer.analyzeClusterMembers(issueV1.entity, cumulativeMask, tasks)
        }

      } finally {
        // Undoes the rollback even when analysis throws, so later blocks start from the live
        // issue.
        revert()
      }
    }

    // A newly created issue has no earlier state to compare against.
    if(!issueCreated) {
      getTransientStore().transactional {
        try {
          logger.debug("$logInfo started analysis of issue in state before change")
          val firstPrimaryEntity = merge.firstEvent.primaryEntity!!
          val issueV0 = if (!EntityOperations.isRemoved(firstPrimaryEntity)) {
            RollbackMethods.revertToStateBefore(issue.entity, firstPrimaryEntity)
          } else {
            RollbackMethods.revertToStateBeforeTime(issue.entity, merge.firstTimestamp)
          }

          notificationIssueAnalyzer.analyze(issueV0, cumulativeMask, tasks)

        } finally {
          revert()
        }
      }
    }

    // For a member, the root is found through the live issue and rolled back by time alone,
    // because the merge's events belong to the member. If no root is found, the job fails.
    if (isDuplicateClusterMember) {
      getTransientStore().transactional {
        try {
          logger.debug("$logInfo started cluster root analysis")
          val root =
            this.issue.rootDuplicate?.entity ?: throw RuntimeException("Undefined cluster root")

          val rootV1 = RollbackMethods.revertToStateAfterTime(root, merge.lastTimestamp)

          clusterRoot = IssueSnapshotAdapter(rootV1)

          notificationIssueAnalyzer.analyzeClusterRoot(rootV1, cumulativeMask, tasks)

        } finally {
          revert()
        }
      }
    }

    getTransientStore().transactional {
      logger.debug("$logInfo started user mentions analysis")

      // Mentions come from the event adapters, not from a rolled-back issue.
      MentionUserAnalyzer(issue.idReadable, tasks).analyze(adapters)
    }

    logger.info("$logInfo finished")

    return tasks

  }

  /**
   * Each call looks the bean up by name; the cast fails if the bean has another type.
   */
  private fun getDigestClusterNotificationCase() =
    ServiceLocator.getBean("digestClusterNotificationCase") as DigestClusterNotificationCase

  private fun getDigestIssueNotificationCase() =
    ServiceLocator.getBean("digestIssueNotificationCase") as DigestIssueNotificationCase

  /**
   * Subclasses can supply a different change adapter; the default one wraps changedIssue, so
   * analyze must have run.
   */
  protected open fun createIssueChangeAdapter(adapters: Iterable<EventNotificationAdapter>): IIssueChangeAdapter =
    DigestIssueChangeAdapter(adapters, merge, changedIssue)

  override fun appendSendJobs(recipient: XdUser, reason: CompositeReason, parcel: MutableList<NotificationJob>) {
    val watchedVisibleAdapters =
      try {
        // Visibility checks and filters run as the recipient. The finally block unsets that
        // principal even if filtering throws.
        principalManager.setTemporaryServerPrincipal(recipient.entity)

        // An adapter is kept only if the reason matches it, its event is visible, and no
        // notification filter rejects it.
        this.adapters.filter { adapter: EventNotificationAdapter ->
          reason.match(adapter) && adapter.event.isVisible &&
              !notificationFilters.filters.any {
                it.reject(reason, adapter.event, recipient.entity)
              }
        }
      } finally {
        principalManager.unsetTemporaryServerPrincipal()
      }

    // A recipient with no adapters left gets no jobs.
    if (watchedVisibleAdapters.isNotEmpty()) {
      val change = createIssueChangeAdapter(watchedVisibleAdapters)

      var clusterReason: CompositeReason? = null

      val clusterRootIssue = this.clusterRoot

      clusterRootIssue?.let {
        userProfileService.getNotificationsProfile(recipient.entity).run {
          // A cluster digest is chosen only when the recipient's profile enables duplicate cluster
          // notifications.
          if (isDuplicateClusterNotificationsEnabled) {
            clusterReason = findClusterReason(reason, it)
          }
        }
      }


      // The cluster case builds its data with the full reason but creates jobs with the narrowed
      // clusterReason against the root snapshot.
      val jobs = if(clusterReason != null && clusterRootIssue != null) {
        getDigestClusterNotificationCase().createData(
          sender.entity,
          recipient.entity,
          clusterRootIssue,
          change,
          reason
        ).run {
          notificationChannelService.createJobs(
            getDigestClusterNotificationCase(),
            this,
            sender,
            recipient,
            clusterReason!!,
            clusterRootIssue
          )
        }

      } else {
        // Otherwise a single-issue digest about changedIssue is sent with the full reason.
        val digestIssueNotificationCase = getDigestIssueNotificationCase()
        val data = digestIssueNotificationCase.createData(
          sender.entity,
          recipient.entity,
          changedIssue,
          change,
          reason
        )
        notificationChannelService.createJobs(
          getDigestIssueNotificationCase(),
          data,
          sender,
          recipient,
          reason,
          changedIssue
        )
      }
      parcel.addAll(jobs)
    }
  }

  // Picks the saved search or tag reason that refers to the cluster root
  private fun findClusterReason(
    reason: CompositeReason,
    root: IssueAdapter
  ): CompositeReason? {
    // Saved search reasons are checked before tag reasons, and the first hit wins.
    val rootIssueId = root.id
    val reportedByMeFolderName =
      localizer.localizedMsgInServerLocale("youtrack.savedsearch.reported_by_me.name")
    findSingleClusterReason(reason.savedSearchReasons, rootIssueId, reportedByMeFolderName)?.let {
      return CompositeReason().apply {
        addSavedSearchReason(it)
      }
    }

    findSingleClusterReason(reason.tagReasons, rootIssueId, starService.starName)?.let {
      return CompositeReason().apply {
        addTagReason(it)
      }
    }
    return null
  }

  private fun findSingleClusterReason(
    folderReasons: Iterable<Reason>,
    rootIssueId: String,
    folderName: String
  ) : WatchFolderReason? {
    // Returns the first reason that names the root issue or carries the given folder name. For
    // example, with [A named "reported by me", B for the root], A is returned. A hit that is not a
    // WatchFolderReason makes the cast throw.
    for (reason in folderReasons) {
      if (reason.issueId == rootIssueId) {
        return reason as WatchFolderReason
      }
      if (reason.name == folderName) {
        return reason as WatchFolderReason
      }
    }
    return null
  }

  override fun register(parcel: List<NotificationJob>) {
    // Jobs go to MergeReleaseMonitor only when both this job and the feature flag enable
    // durability.
    if(durable && notificationDurabilityFeatureFlag.isEnabled) {
      MergeReleaseMonitor.register(merge, parcel)
    }
  }

  companion object : KLogging() {
    private val DIGEST_JOB_TYPE_PREFIX = "DG_AJ"
  }
}
