package jetbrains.youtrack.notifications.analyzer;

import java.util.List;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.api.events.EventNotificationAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the jobs that analyze merged issue events and tag changes for notifications.
 */
public interface AnalyzerJobFactory {
  /**
   * merge and the adapter list must not be null; the other arguments are passed as given.
   */
  Job createIssueJob(@NotNull EventMerge merge, @NotNull List<EventNotificationAdapter> adapters, boolean created, int cumulativeMask, boolean durable);

  Job createTagJob(EventMerge merge, Entity tag, Entity author, boolean untag);
}
