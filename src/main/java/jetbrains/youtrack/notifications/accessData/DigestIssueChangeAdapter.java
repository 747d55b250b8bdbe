/*
 * Presents a merged group of issue events as one change. The author, id and time range come from
 * the EventMerge, and the issue is the adapter passed in. The event queries filter the stored
 * event adapters, and only events whose isVisible() is true are returned by getEvents or counted
 * by either hasEvent. getWhen formats the merge's last timestamp in the current user's time zone
 * and the localizer's locale.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.api.events.EventNotificationAdapter;
import jetbrains.youtrack.core.dates.DateFormats;

public class DigestIssueChangeAdapter implements IIssueChangeAdapter {
  private Iterable<EventNotificationAdapter> eventAdapters;
  protected EventMerge merge;
  private IssueAdapter issue;

  public DigestIssueChangeAdapter(Iterable<EventNotificationAdapter> adapters, EventMerge merge, IssueAdapter changedIssue) {
    eventAdapters = adapters;
    issue = changedIssue;
    this.merge = merge;
  }

  @Override
  public IssueAdapter getIssue() {
    return issue;
  }

  @Override
  public Entity getAuthor() {
    return merge.getAuthor();
  }

  @Override
  public long getStartTimestamp() {
    return merge.getFirstTimestamp();
  }

  @Override
  public long getEndTimestamp() {
    return merge.getLastTimestamp();
  }

  @Override
  public String getId() {
    return merge.getId();
  }

  @Override
  public Iterable<EventNotificationAdapter> getEvents() {
    return Sequence.fromIterable(eventAdapters).where(new IWhereFilter<EventNotificationAdapter>() {
      public boolean accept(EventNotificationAdapter it) {
        return it.getEvent().isVisible();
      }
    });
  }

  @Override
  public boolean hasEvent(final String categoryName) {
    return Sequence.fromIterable(eventAdapters).findFirst(new IWhereFilter<EventNotificationAdapter>() {
      public boolean accept(EventNotificationAdapter it) {
        // The category test is null-tolerant: a null category name matches only a null argument.
        // Visibility is checked only after the category matches.
        return categoryMatches(it.getAdaptedEventCategory().getName(), categoryName) && it.getEvent().isVisible();
      }
    }) != null;
  }

  @Override
  public boolean hasEvent(final String categoryName, final String subCategoryName) {
    // The wrapper lets the anonymous filter replace the subcategory name, since a captured local
    // variable cannot be reassigned from inside it.
    final Wrappers._T<String> subCategoryRef = new Wrappers._T<String>(subCategoryName);
    return Sequence.fromIterable(eventAdapters).findFirst(new IWhereFilter<EventNotificationAdapter>() {
      public boolean accept(EventNotificationAdapter it) {
        if (categoryMatchesFiltered(it.getAdaptedEventCategory().getName(), categoryName)) {
          // A subcategory equal, ignoring case, to the assignee name in the default locale is
          // replaced with the name in the current locale before it is compared with the event
          // name. Once replaced, it stays replaced for the remaining events, and a null
          // subcategory is never replaced.
          if (getAssigneeInDefaultLocale().equalsIgnoreCase(subCategoryRef.value)) {
            subCategoryRef.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.supplied_field.assignee.name", new Object[0]);
          }
          // This name comparison is exact and case-sensitive, unlike the assignee check above.
          return nameMatches(subCategoryRef.value, it.getName()) && it.getEvent().isVisible();
        }
        return false;
      }
    }) != null;
  }

  /**
   * Looks up the localizer bean on every call instead of keeping a reference.
   */
  public String getAssigneeInDefaultLocale() {
    return ((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg("youtrack.supplied_field.assignee.name", new Object[0]);
  }

  @Override
  public String getWhen() {
    // The last timestamp is the one shown, so a digest spanning several events reports the time of
    // its final event.
    Long timestamp = merge.getLastTimestamp();
    return DateTimeOperations.print(DateTimeOperations.convert(timestamp, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }

  private static boolean categoryMatches(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean nameMatches(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean categoryMatchesFiltered(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
