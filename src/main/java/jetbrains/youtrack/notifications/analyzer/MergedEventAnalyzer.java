/*
 * Turns one merged batch of issue events into notification analysis jobs queued on the notifying
 * job processor. It skips events with the silent or system marker. For each remaining event, the
 * event's category builds an adapter, and the adapter's triggered rule type is ORed into a
 * bitmask. It also notes whether the issue was created and keeps the tags event. A factory, chosen
 * by the notification management setting, then builds one issue job, followed by per-tag jobs.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.EventMarker;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.api.events.EventNotificationAdapter;
import jetbrains.youtrack.core.watchFolder.RuleType;

public class MergedEventAnalyzer {

  public static boolean analyze(EventMerge merge, boolean durable) {
    Entity issue = merge.getIssue();
    Event tagEvent = null;
    boolean created = false;
    int cumulativeMask = 0;
    List<EventNotificationAdapter> adapters = ListSequence.fromList(new ArrayList<EventNotificationAdapter>());
    // Both marker ids are looked up once before the loop, so each event needs only two byte
    // comparisons.
    final byte silentMarker = ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).getId();
    byte systemMarker = ((EventMarker) ServiceLocator.getBean("systemApplyEventMarker")).getId();
    for (final Event event : Sequence.fromIterable(merge.getUnsafeEvents())) {
      byte marker = event.getMarker();
      // Events applied silently or by the system add nothing to the adapters, the mask, the
      // created flag or the tag event.
      boolean shouldAnalyze = (marker != silentMarker) && marker != systemMarker;
      if (shouldAnalyze) {
        EventCategory category = event.getCategory();
        if (!(created) && category == ServiceLocator.getBean("issueCreatedCategory")) {
          created = true;
        }
        // If the batch holds several tags events, the last one seen is the one kept.
        if (category == ServiceLocator.getBean("tagsCategory")) {
          tagEvent = event;
        }
        // The category may return no adapter; such an event still counts for the created flag and
        // the tag event.
        EventNotificationAdapter adapter = category.createAdapter(category.createProxyEvent(event));
        if (adapter != null) {
          RuleType rt = adapter.getTriggeredRuleType();
          // For example, two adapters with different rule types set two bits, while a null rule
          // type leaves the mask unchanged.
          cumulativeMask = (rt == null ? cumulativeMask : rt.set(cumulativeMask, true));
          ListSequence.fromList(adapters).addElement(adapter);
        }
      }
    }
    // A tags event with no adapters still counts as something to notify, so the method goes on.
    if (ListSequence.fromList(adapters).isEmpty() && tagEvent == null) {
      return false;
    }
    // For a new issue the update bit is cleared, so creation is not also treated as an update.
    if (created) {
      cumulativeMask = RuleType.NOTIFY_ON_ISSUE_UPDATE.set(cumulativeMask, false);
    }

    // True selects the granular job factory and false selects the digest factory; the same factory
    // also builds the tag jobs below.
    boolean deprecated = PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationManagement"), "useDeprecatedNotificationScheme", Boolean.class, null);
    AnalyzerJobFactory factory = deprecated ? (AnalyzerJobFactory) ServiceLocator.getBean("granularJobFactory") : (AnalyzerJobFactory) ServiceLocator.getBean("digestJobFactory");
    Job issueChangeAnalyzerJob = factory.createIssueJob(merge, adapters, created, cumulativeMask, durable);
    ((JobProcessor) ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).queue(issueChangeAnalyzerJob);

    // On creation, every non-removed tag currently on the issue gets an added-tag job, and the
    // kept tags event is not read.
    if (created) {
      final Entity author = merge.getAuthor();
      for (final Entity tag : Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(issue, "tags"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.isRemoved(it));
        }
      })) {
        Job addedTagOnCreationAnalyzerJob = factory.createTagJob(merge, tag, author, false);
        ((JobProcessor) ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).queue(addedTagOnCreationAnalyzerJob);
      }
    } else if (tagEvent != null) {
      final Entity author = merge.getAuthor();
      // Each added tag link that is not removed gets an added-tag job, with its flag set to false.
      for (final Entity tag : Sequence.fromIterable(tagEvent.getAddedLinks()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.isRemoved(it));
        }
      })) {
        Job addedTagAnalyzerJob = factory.createTagJob(merge, DnqUtils.<Entity>cast(tag, "IssueTag"), author, false);
        ((JobProcessor) ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).queue(addedTagAnalyzerJob);
      }
      // Each removed tag link whose entity is not itself removed gets a job with the flag set to
      // true.
      for (final Entity tag : Sequence.fromIterable(tagEvent.getRemovedLinks()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.isRemoved(it));
        }
      })) {
        Job removedTagAnalyzerJob = factory.createTagJob(merge, DnqUtils.<Entity>cast(tag, "IssueTag"), author, true);
        ((JobProcessor) ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).queue(removedTagAnalyzerJob);
      }
    }
    // Reaching here means the issue job was queued, whatever number of tag jobs followed.
    return true;
  }
}
