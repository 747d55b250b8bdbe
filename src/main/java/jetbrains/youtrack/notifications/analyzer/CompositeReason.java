/*
 * Gathers every reason a user should be notified about an issue into one object: saved-search and
 * tag watch-folder reasons, plus @mention reasons. Each kind is kept in its own HashSet, so
 * reasons that are equal collapse. The two watch-folder add methods also OR each reason's mask
 * into one cumulative mask. match tests an event adapter against that mask or against the mention
 * reasons, and truncate derives a narrower reason limited to one rule type.
 */
package jetbrains.youtrack.notifications.analyzer;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.util.ByteUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventNotificationAdapter;
import jetbrains.youtrack.api.notifications.NotificationReason;
import jetbrains.youtrack.api.notifications.Reason;
import jetbrains.youtrack.core.watchFolder.RuleType;

import org.jetbrains.annotations.Nullable;

public class CompositeReason implements NotificationReason {

  private Set<Reason> savedSearchReasons = SetSequence.fromSet(new HashSet<Reason>());
  private Set<Reason> tagsReasons = SetSequence.fromSet(new HashSet<Reason>());
  /**
   * The bitwise OR of the masks of every reason added through addSavedSearchReason and
   * addTagReason.
   */
  private int watchFolderCumulativeMask = 0;
  private Set<Reason> mentionReasons = SetSequence.fromSet(new HashSet<Reason>());

  public CompositeReason() {
  }
  public void addSavedSearchReason(WatchFolderReason reason) {
    SetSequence.fromSet(this.savedSearchReasons).addElement(reason);
    watchFolderCumulativeMask = ByteUtil.or(watchFolderCumulativeMask, reason.getMask());
  }
  public void addTagReason(WatchFolderReason reason) {
    SetSequence.fromSet(this.tagsReasons).addElement(reason);
    watchFolderCumulativeMask = ByteUtil.or(watchFolderCumulativeMask, reason.getMask());
  }
  public void addMentionReason(MentionReason reason) {
    SetSequence.fromSet(this.mentionReasons).addElement(reason);
  }
  public void merge(CompositeReason other) {
    // Unions the three reason sets of other into this object's sets.
    SetSequence.fromSet(savedSearchReasons).addSequence(SetSequence.fromSet(other.savedSearchReasons));
    SetSequence.fromSet(tagsReasons).addSequence(SetSequence.fromSet(other.tagsReasons));
    SetSequence.fromSet(mentionReasons).addSequence(SetSequence.fromSet(other.mentionReasons));
  }
  public boolean match(EventNotificationAdapter adapter) {
    // True when the adapter's triggered rule type lies within the cumulative mask, or when a
    // mention reason matches the adapter.
    return adapter.getTriggeredRuleType().is(watchFolderCumulativeMask) || withUserMention(adapter);
  }
  private boolean withUserMention(EventNotificationAdapter adapter) {
    // Mention reasons count only for comment-text or description events. Categories are compared
    // by reference to the Spring beans. The first mention reason whose entity equals the event
    // target decides the match.
    if (SetSequence.fromSet(mentionReasons).isNotEmpty() && (adapter.getAdaptedEventCategory() == ((EventCategory) ServiceLocator.getBean("commentTextCategory")) || adapter.getAdaptedEventCategory() == ((EventCategory) ServiceLocator.getBean("descriptionCategory")))) {
      for (Reason reason : SetSequence.fromSet(mentionReasons)) {
        if (((MentionReason) reason).match(adapter)) {
          return true;
        }
      }
    }
    return false;
  }
  @Nullable
  public CompositeReason truncate(RuleType type) {
    CompositeReason result = null;
    if (SetSequence.fromSet(mentionReasons).isNotEmpty()) {
      result = new CompositeReason();
      result.mentionReasons = mentionReasons;
    }
    if (type.is(this.watchFolderCumulativeMask)) {
      for (Reason ssr : SetSequence.fromSet(savedSearchReasons)) {
        if (((WatchFolderReason) ssr).has(type)) {
          if (result == null) {
            result = new CompositeReason();
          }
          SetSequence.fromSet(result.savedSearchReasons).addElement(ssr);
        }
      }

      for (Reason tr : SetSequence.fromSet(tagsReasons)) {
        if (((WatchFolderReason) tr).has(type)) {
          if (result == null) {
            result = new CompositeReason();
          }
          SetSequence.fromSet(result.tagsReasons).addElement(tr);
        }
      }
    }
    return result;
  }

  public Set<Reason> getSavedSearchReasons() {
    return savedSearchReasons;
  }
  public Set<Reason> getTagReasons() {
    return tagsReasons;
  }
  public Set<Reason> getMentionReasons() {
    return mentionReasons;
  }

  @Deprecated
  public Iterable<Reason> getReasons() {
    return getSubreasons();
  }

  public Iterable<Reason> getSubreasons() {
    // The order is mention reasons first, then saved-search reasons, then tag reasons. Within each
    // kind the order is HashSet iteration order.
    return SetSequence.fromSet(mentionReasons).toListSequence().concat(SetSequence.fromSet(savedSearchReasons).toListSequence()).concat(
      SetSequence.fromSet(tagsReasons).toListSequence());
  }

  public String toString() {
    // Joins each reason's toString with ':'. For example, one mention followed by one saved search
    // gives "@#<entity id>:<saved search text>".
    return IterableUtils.join(Sequence.fromIterable(getSubreasons()).select(new ISelector<Reason, String>() {
      public String select(Reason it) {
        return it.toString();
      }
    }), ":");
  }

}
