package jetbrains.youtrack.notifications.main;

import java.util.Map;
import java.util.Set;

import jetbrains.charisma.plugins.IIssueAdapter;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.notifications.NotificationHeader;
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface to be implemented to send notifications.
 * @see NotificationCasePool
 */
public interface NotificationCase {
  /**
   * Gives the template to use for one component type of this case.
   */
  @NotNull
  String getTemplateId(NotificationComponentType componentType);

  @NotNull
  Set<String> getAllTemplateIds();

  @NotNull
  NotificationHeader getHeader();

  /**
   * Creates data to be sent for given user in the given test issue.
   *
   * @param testIssue simulating test issue or null
   * @param forUser   user for which the data will be created
   * @return test data for the send notification
   * @throws IllegalArgumentException in case if some entities don't exist.
   */
  @NotNull
  NotificationData createTestData(Entity testIssue, Entity forUser) throws IllegalArgumentException;

  /**
   * creates ID to put in the sent e-mail for the given data
   * for the use in notification acknowledgments
   * @return generated notification ID or null if none
   * @param data - notification data to generate ID for
   */
  @Nullable
  String retrieveDataId(@NotNull NotificationData data);

  /**
   * Builds the data for one issue, one recipient and one change.
   */
  @NotNull
  NotificationData createData(Entity from, Entity to, IIssueAdapter issue, IIssueChangeAdapter change, CompositeReason reason);

  /**
   * AuxiliaryTemplateDescriptor falls back on these sets when working out what a shared template
   * may use.
   */
  @NotNull
  Set<String> getAvailableVariables();

  /**
   * Data with no change, set up for the given issue, which may be null.
   */
  @NotNull
  NotificationData createEmptyContextData(@Nullable Entity issue);

  /**
   * An id for the job that sends this notification, built from the issue, the user and the data.
   */
  @NotNull
  String composeNotificationJobId(Entity from, Entity to, Entity issue, NotificationData data);

  void schedule(@NotNull Job job);

  boolean isDeprecated();

  @Nullable
  Map<String, String> getEmailHeaders(NotificationData data);
}
