/*
 * Counts notification reasons and watch rules in the statistics service. Each counter is keyed by
 * a category and a description built as prefix + folder id + "-" + bit index + "[" + folder name +
 * "]". gather runs inside a transaction and walks the composite reason of each task.
 * staticAnalyseWatchRules pages through every watch rule whose mask is nonzero, skips those that
 * visibility rejects, and counts the rest. Both paths end in handleWatchFolder, which adds one
 * count for each set mask bit from 1 to 8. The enabled flag and the prefix are instance state
 * shared by every path.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.notifications.Reason;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class ReasonStatistics {
  private static final String GATHER_REASON_STATISTICS_KEY = "jetbrains.youtrack.notifications.statistics";
  private static final String REASON_STATISTICS_CATEGORY = "Notification_Reason";
  private static final String RULE_STATISTICS_CATEGORY = "Notification_WatchRule";
  private static final String NO_ENTITY_ID = "00-0";
  private static final String MENTION_STATISTICS_NAME = "@Mention";
  private static final String STAR_STATISTICS_NAME = "@Star";

  private String prefix = "";
  /**
   * Stays null until the first isEnabled call and is then cached for the life of this instance, so
   * later configuration changes are not seen.
   */
  private Boolean enabled = null;

  public ReasonStatistics() {
    super();
  }

  private boolean isEnabled() {
    if (enabled == null) {
      // Counting needs both conditions: the parameter must equal exactly "true", and the
      // statistics service must allow collection.
      enabled = "true".equals(ConfigurationParameter.getParameter(GATHER_REASON_STATISTICS_KEY)) && ((StatisticsService) ServiceLocator.getBean("statService")).isAllowedToCollectStat();
    }
    return enabled;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String value) {
    prefix = value;
  }

  public void gather(final NotificationTasks tasks) {
    // Skips opening a transaction when counting is off or there are no tasks.
    if (isEnabled() && tasks.isNotEmpty()) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          for (IMapping<Entity, CompositeReason> task : MapSequence.fromMap(tasks.getTasks())) {
            handleCompositeReason(task.value());
          }
        }
      });
    }
  }

  public boolean staticAnalyseWatchRules() {
    if (!(isEnabled())) {
      return false;
    }

    // Holds the running offset for skip; it is wrapped so the anonymous callback can update it
    // between packs.
    final Wrappers._int processed = new Wrappers._int(0);
    RefactoringUtil.doUnitTransactionalNew("Processed %d watch rules. Speed %1.1f element/sec", -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        int processedInPack = 0;
        // Each call reads the next page of rules with a nonzero mask. With pack 1000, the first
        // call skips 0 and the second skips 1000.
        for (Entity wr : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.take(QueryOperations.skip(QueryOperations.query(null, ("WatchRule"), new UnaryNot(new PropertyEqual("mask", 0))), processed.value), pack)))) {
          if (visibility.isVisible(wr)) {
            Entity wf = AssociationSemantics.getToOne(wr, "watchFolder");
            String name = PrimitiveAssociationSemantics.get(wf, "name", String.class, IssueFolderImpl.getNullName());
            String wfId = wf.toIdString();
            boolean tag = DnqUtils._instanceOf(wf, "IssueTag");
            handleWatchFolder(RULE_STATISTICS_CATEGORY, name, wfId, PrimitiveAssociationSemantics.get(wr, "mask", Integer.class, null), tag);
          }
          // Counts invisible rules too, so the skip offset stays aligned with positions in the
          // query result.
          processedInPack = processedInPack + 1;
        }
        processed.value += processedInPack;
        return processedInPack;

      }
    }, "Watch rule statistics gathering", 1000);
    return true;
  }

  private void handleWatchFolder(String category, String name, String id, int mask, boolean tag) {
    // A tag whose name equals the star tag name goes to a single shared "@Star" counter with
    // NO_ENTITY_ID, so no per-folder id is recorded for it.
    if (tag && (((StarService) ServiceLocator.getBean("starService")).getStarName().equals(name))) {
      name = STAR_STATISTICS_NAME;
      id = NO_ENTITY_ID;
    }
    // Only bits 1 to 8 are examined, and bit 0 is never counted. For mask 6 (binary 110), i=1 and
    // i=2 match, which gives "...id-1[name]" and "...id-2[name]".
    for (int i = 1; i <= 8; i++) {
      // Shift binds tighter than &, so this tests mask & (1 << i).
      if ((mask & 1 << i) != 0) {
        String description = prefix + id + "-" + i + "[" + name + "]";
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(createDescription(category, description));
      }
    }
  }

  private void handleWatchFolderReason(WatchFolderReason reason, boolean tag) {
    Entity wf = reason.getUnderlyingEntity();
    // Reads the name through a WatchFolder cast and falls back to the folder null name when the
    // name is absent.
    String name = PrimitiveAssociationSemantics.get(DnqUtils.cast(wf, "WatchFolder"), "name", String.class, IssueFolderImpl.getNullName());
    String id = wf.toIdString();
    handleWatchFolder(REASON_STATISTICS_CATEGORY, name, id, reason.getMask(), tag);
  }

  /**
   * Saved-search reasons pass tag=false, so the star check applies only to tag reasons.
   */
  private void handleCompositeReason(CompositeReason composite) {

    SetSequence.fromSet(composite.getSavedSearchReasons()).visitAll(new IVisitor<Reason>() {
      public void visit(Reason it) {
        handleWatchFolderReason(((WatchFolderReason) it), false);
      }
    });
    SetSequence.fromSet(composite.getTagReasons()).visitAll(new IVisitor<Reason>() {
      public void visit(Reason it) {
        handleWatchFolderReason(((WatchFolderReason) it), true);
      }
    });
    // All mentions go into one counter with bit index 0, which is incremented by the number of
    // mentions.
    int mentions = SetSequence.fromSet(composite.getMentionReasons()).count();
    if (mentions > 0) {
      String description = prefix + NO_ENTITY_ID + "-0[" + MENTION_STATISTICS_NAME + "]";
      ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(createDescription(REASON_STATISTICS_CATEGORY, description), mentions);
    }
  }

  private StatisticsFeatureDescription createDescription(String category, String reasonId) {
    return new StatisticsFeatureDescription(category, reasonId);
  }
}
