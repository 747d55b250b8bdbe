/*
 * Keeps an event merge from being released until every send job built from it has been released.
 * register is the entry point: an empty parcel releases the merge at once, otherwise a new monitor
 * counts the jobs and gives each one a release handler. The handler that brings the count to zero
 * passes the merge to the durability entity's releaseMerge.
 */
package jetbrains.youtrack.notifications.durability

import java.util.concurrent.atomic.AtomicInteger

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import mu.KLogging

class MergeReleaseMonitor private constructor(private val merge: EventMerge) {

  /**
   * Jobs still holding the merge; atomic updates mean that only one concurrent release can observe
   * the drop to zero.
   */
  private val dependencies = AtomicInteger(0)

  private fun acquire(parcel: List<NotificationJob>) {
    // The count is raised by the full parcel size before any handler exists, so a parcel of 3 goes
    // 3, 2, 1, 0 and only the third release frees the merge.
    dependencies.addAndGet(parcel.size)
    parcel.forEach {
      // the merge is released once the last job of the parcel is released
      it.releaseHandler = object : SendJobReleaseHandler(this) {
        override fun release() {
          if (dependencies.decrementAndGet() == 0) {
            releaseMerge(merge)
          }
        }
      }
    }
  }

  companion object : KLogging() {
    fun register(merge: EventMerge, parcel: List<NotificationJob>) {
      if (parcel.isNotEmpty()) {
        logger.debug { "Locked merge ${merge.id} by ${parcel.size} send jobs" }
        MergeReleaseMonitor(merge).acquire(parcel)
      } else {
        logger.debug { "Skip merge ${merge.id} [${merge.issue.toXd<XdIssue>().idReadable}] - no send jobs" }
        releaseMerge(merge)
      }
    }

    private fun releaseMerge(merge: EventMerge) {
      XdNotificationDurability.get().releaseMerge(merge)
    }
  }
}
