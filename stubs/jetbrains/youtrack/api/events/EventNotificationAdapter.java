// Stand-in for the host's issue events: an event as presented to notifications.
package jetbrains.youtrack.api.events;

import jetbrains.youtrack.core.watchFolder.RuleType;

public interface EventNotificationAdapter {
  RuleType getTriggeredRuleType();

  EventCategory getAdaptedEventCategory();

  Event getEvent();

  String getName();
}
