/*
 * Keeps a persisted high-water mark of notification processing so that, after a restart,
 * notifications for events not yet processed can be sent again. The entity holds epochalEventId,
 * the id up to which events count as processed, and two link sets: startedMergeBegins, the first
 * events of merges under analysis, and releasedMergeEnds, the last events of merges already
 * released. registerMergeStart and releaseMerge move merges through these sets, and releaseMerge
 * advances epochalEventId only past ends that no still-open start precedes. On startup restart
 * either seeds the mark from the newest event or resends the merges built from events after it.
 */
package jetbrains.youtrack.notifications.durability;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.event.merge.MergeMethods;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.rollback.ConvertionUtils;
import jetbrains.youtrack.notifications.analyzer.MergedEventAnalyzer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationDurabilityImpl extends BasePersistentClassImpl {
  /**
   * Entity type name used both to register this instance and to construct new entities.
   */
  private static String __ENTITY_TYPE__ = "NotificationDurability";
  /**
   * Stored when init finds no events; a later resend then starts from id 0 (-1 + 1), so every
   * event present by then counts as unprocessed.
   */
  private static final long NO_EVENTS_ID = -1;
  /**
   * Sentinel for a never-initialized entity; restart compares against exactly this value to choose
   * init over resend.
   */
  private static final long NOT_INITED_ID = -2;
  protected static Log log = LogFactory.getLog(NotificationDurabilityImpl.class);

  /**
   * Registers this object as the shared instance that DnqUtils.getPersistentClassInstance returns
   * for this entity type, which constructor() and every self-call below rely on.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // New entities start uninitialized, so their first restart calls init instead of resend.
    PrimitiveAssociationSemantics.set(entity, "epochalEventId", NOT_INITED_ID, Long.class);
    return entity;
  }

  /**
   * Returns the entity to the uninitialized state and drops both merge sets, so the following init
   * treats the current newest event as processed; action is used only in the log message.
   */
  public void reset(String action, final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "epochalEventId", NOT_INITED_ID, Long.class);
    DirectedAssociationSemantics.<Entity>clearToMany(entity, "startedMergeBegins");
    DirectedAssociationSemantics.<Entity>clearToMany(entity, "releasedMergeEnds");
    if (log.isInfoEnabled()) {
      log.info("Notification durability reseted due to " + action);
    }
  }

  public void restart(final Entity entity) {
    Iterable<Entity> events = QueryOperations.<Entity>queryGetAll("PersistentEvent");
    final Entity lastEvent = QueryOperations.<Entity>getLast(events);
    // The sentinel, not the absence of events, decides the branch: an entity initialized on an
    // empty database holds NO_EVENTS_ID and goes to resend.
    if (PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null) == NOT_INITED_ID) {
      ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(entity, "NotificationDurability")).init(lastEvent, entity);
    } else {
      ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(entity, "NotificationDurability")).resend(lastEvent, entity);
    }
  }

  private void init(Entity lastEvent, final Entity entity) {
    // Everything up to the newest existing event is taken as processed, so nothing is resent after
    // a first init.
    PrimitiveAssociationSemantics.set(entity, "epochalEventId", (!(EntityOperations.equals(lastEvent, null)) ? (Long) ((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(lastEvent, "AbstractPersistentEvent")).getId(lastEvent) : NO_EVENTS_ID), Long.class);
    if (log.isInfoEnabled()) {
      log.info("Notification durability inited, last processed event " + PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null) + ", no events to resend");
    }
  }

  private void resend(Entity lastEvent, final Entity entity) {
    // With no events the stored mark is left as it is.
    if (EntityOperations.equals(lastEvent, null)) {
      if (log.isInfoEnabled()) {
        log.info("Notification durability started, database has no events yet");
      }
    } else {
      long lastEventId = (Long) ((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(lastEvent, "AbstractPersistentEvent")).getId(lastEvent);
      // A mark beyond the newest existing id cannot be resumed from; reset followed by init
      // re-seeds it from the newest event, so nothing is resent on this launch.
      if (PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null) > lastEventId) {
        if (log.isErrorEnabled()) {
          log.error("Notification durability reinited, since last processed event has unexisted id: " + PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null));
        }
        ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(entity, "NotificationDurability")).reset("incorrect epochal event id " + PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null), entity);
        ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(entity, "NotificationDurability")).init(lastEvent, entity);
      } else if (PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null) == lastEventId) {
        // Mark equals the newest id: every event was processed before shutdown.
        if (log.isInfoEnabled()) {
          log.info("Notification durability started, last processed event " + PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null) + ", no unprocessed events from the previous application launch to resend");
        }
      } else {
        if (log.isInfoEnabled()) {
          log.info("Notification durability started, last processed event " + PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null) + ", resending till current last event " + lastEventId);
        }
        // Starts left by the previous launch belong to analyses that never finished; clearing them
        // means only merges re-registered below count as open, and the flush persists this before
        // any analysis runs.
        DirectedAssociationSemantics.<Entity>clearToMany(entity, "startedMergeBegins");
        DnqUtils.getCurrentTransientSession().flush();

        final List<EventMerge> merges = ListSequence.fromList(new ArrayList<EventMerge>());
        // Example: a mark of 40 resends events from id 41 onward.
        long firstUnprocessedEventId = PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null) + 1;
        // Events come grouped by issue; MergeMethods.append turns each group into merges appended
        // to the shared list.
        for (List<Event> events : Sequence.fromIterable(MapSequence.fromMap(ConvertionUtils.getIssueReversedRealEvents(firstUnprocessedEventId)).values())) {
          MergeMethods.append(merges, events);
        }

        final byte silentApplyMarkerId = ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).getId();
        final byte adminActionMarkerId = ((EventMarker) ServiceLocator.getBean("systemApplyEventMarker")).getId();
        // Sorting ascending by first event id makes merges register and run in event order,
        // keeping the earliest open start the lowest one.
        for (EventMerge merge : ListSequence.fromList(merges).sort(new ISelector<EventMerge, Comparable<?>>() {
          public Comparable<?> select(EventMerge it) {
            return it.getFirstEvent().getId();
          }
        }, true)) {
          final Entity lastEventInMerge = merge.getLastEvent().getPrimaryEntity();

          // A merge whose last event is already among releasedMergeEnds was released before
          // shutdown and is not analyzed again.
          if (!(QueryOperations.contains(AssociationSemantics.<Entity>getToMany(entity, "releasedMergeEnds"), lastEventInMerge))) {
            // Starts true and stays true only while every unsafe event carries the silent or
            // system marker, so a merge with no unsafe events is also skipped.
            final Wrappers._boolean silentOrEmptyMerge = new Wrappers._boolean(true);
            Sequence.fromIterable(merge.getUnsafeEvents()).visitAll(new IVisitor<Event>() {
              public void visit(Event it) {
                silentOrEmptyMerge.value = silentOrEmptyMerge.value && (it.getMarker() == silentApplyMarkerId || it.getMarker() == adminActionMarkerId);
              }
            });
            if (silentOrEmptyMerge.value) {
              continue;
            }

            ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(entity, "NotificationDurability")).registerMergeStart(DnqUtils.<Entity>cast(merge.getFirstEvent().getPrimaryEntity(), "PersistentEvent"), entity);
            // The flush persists the registered start before the analysis runs.
            DnqUtils.getCurrentTransientSession().flush();

            MergedEventAnalyzer.analyze(merge, true);
          }
        }
      }
    }
  }

  /**
   * Only raises the mark, never lowers it; with a mark of 30, an ending with id 25 leaves it at
   * 30.
   */
  private void tryToSetEpochalEvent(Entity event, Entity entity) {
    long eventId = (Long) ((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(event, "AbstractPersistentEvent")).getId(event);
    if (eventId > PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null)) {
      PrimitiveAssociationSemantics.set(entity, "epochalEventId", eventId, Long.class);
      if (log.isDebugEnabled()) {
        log.debug("New epochal event: " + PrimitiveAssociationSemantics.get(entity, "epochalEventId", Long.class, null));
      }
    }
  }

  /**
   * Marks the merge as open: its first event stays in startedMergeBegins until releaseMerge,
   * holding back the mark and making isCaptured true for its issue.
   */
  public void registerMergeStart(Entity event, final Entity entity) {
    if (log.isDebugEnabled()) {
      log.debug("Captured merge [" + (Long) ((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(event, "AbstractPersistentEvent")).getId(event) + "#?-?" + ((IssueImpl) DnqUtils.<IssueImpl>getPersistentClassInstance(((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(event, "AbstractPersistentEvent")).getIssue(event), "Issue")).getId(((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(event, "AbstractPersistentEvent")).getIssue(event)) + "]");
    }
    DirectedAssociationSemantics.<Entity>createToMany(entity, "startedMergeBegins", event);
  }

  /**
   * Closes a merge: unlinks its start, records an end, then advances the mark over every recorded
   * end that no open start precedes.
   */
  public void releaseMerge(EventMerge merge, final Entity entity) {
    if (log.isDebugEnabled()) {
      log.debug("Released merge [" + merge.getId() + ":" + ((IssueImpl) DnqUtils.<IssueImpl>getPersistentClassInstance(merge.getIssue(), "Issue")).getId(merge.getIssue()) + "]");
    }
    Entity firstEvent = DnqUtils.<Entity>cast(merge.getFirstEvent().getPrimaryEntity(), "PersistentEvent");
    // A first event that has been removed is not unlinked.
    if (!(EntityOperations.isRemoved(firstEvent))) {
      DirectedAssociationSemantics.<Entity>removeToMany(entity, "startedMergeBegins", firstEvent);
    }

    Entity lastEvent = DnqUtils.<Entity>cast(merge.getLastEvent().getPrimaryEntity(), "PersistentEvent");
    if (!(EntityOperations.isRemoved(lastEvent))) {
      // merge ends stably => store its last event
      DirectedAssociationSemantics.<Entity>createToMany(entity, "releasedMergeEnds", lastEvent);
    } else {
      // merge ends unstably => try to select the latest still existing event of the merge
      final long firstLocalId = (Long) ((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(firstEvent, "AbstractPersistentEvent")).getId(firstEvent);
      // When the last event is gone, the fallback is the newest event of the issue, scanning in
      // reverse, with id in [first, last); with first 50 and last 57, an event 55 would qualify,
      // while 57 itself and 49 would not.
      final long lastLocalId = (Long) ((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(lastEvent, "AbstractPersistentEvent")).getId(lastEvent);
      Entity alternative = QueryOperations.<Entity>getFirst(Sequence.<Entity>fromIterable(QueryOperations.<Entity>reverse(EventMethods.<Entity>getPersistentEventsDirect(merge.getIssue(), null))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          long localId = (Long) ((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(it, "AbstractPersistentEvent")).getId(it);
          return localId < lastLocalId && localId >= firstLocalId;
        }
      }));
      // If no event in that range survives, the merge records no end.
      if (!(EntityOperations.equals(alternative, null))) {
        DirectedAssociationSemantics.<Entity>createToMany(entity, "releasedMergeEnds", alternative);
      }
    }

    // The first remaining open start bounds which recorded ends may be folded into the mark.
    Entity firstNotFinished = QueryOperations.<Entity>getFirst(AssociationSemantics.<Entity>getToMany(entity, "startedMergeBegins"));
    if (EntityOperations.equals(firstNotFinished, null)) {
      // as a last merge in bunch
      for (Entity ending : Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "releasedMergeEnds"))) {
        ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(entity, "NotificationDurability")).tryToSetEpochalEvent(ending, entity);
      }
      // With no merge open every end has been applied, so the set is emptied.
      DirectedAssociationSemantics.<Entity>clearToMany(entity, "releasedMergeEnds");
    } else {
      // one of bunch of started merges are done
      long firstNotFinishedId = (Long) ((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(firstNotFinished, "AbstractPersistentEvent")).getId(firstNotFinished);
      // Example: mark 10, open starts {20}, recorded ends {18, 25}; 18 is below 20 and becomes the
      // mark, while 25 waits until the merge starting at 20 is released.
      for (Entity ending : Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "releasedMergeEnds"))) {
        long endingId = (Long) ((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(ending, "AbstractPersistentEvent")).getId(ending);
        if (endingId < firstNotFinishedId) {
          DirectedAssociationSemantics.<Entity>removeToMany(entity, "releasedMergeEnds", ending);
          ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(entity, "NotificationDurability")).tryToSetEpochalEvent(ending, entity);
        }
      }
    }
  }

  /**
   * Evaluated inside a transaction; true when the first event of any open merge targets the given
   * issue.
   */
  public boolean isCaptured(final Entity issue, final Entity entity) {
    return _Txn.<Boolean>eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return !(EntityOperations.equals(

          QueryOperations.<Entity>getFirst(
            Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "startedMergeBegins")).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return EntityOperations.equals(((AbstractPersistentEventImpl) DnqUtils.<AbstractPersistentEventImpl>getPersistentClassInstance(it, "AbstractPersistentEvent")).getTarget(it), issue);
              }
            })
          ),

          null));
      }
    });
  }

  /**
   * Creates a new entity through the registered shared instance, so its epochalEventId starts at
   * NOT_INITED_ID.
   */
  public static Entity constructor() {
    return ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
