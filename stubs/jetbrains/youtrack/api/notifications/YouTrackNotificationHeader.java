// Stand-in for the host's notification API: the host's own notification headers.
package jetbrains.youtrack.api.notifications;

public enum YouTrackNotificationHeader implements NotificationHeader {
  SIMPLE("SM", "Notification"),
  CREATED_ISSUE("CR", "Issue created"),
  UPDATED_ISSUE("UP", "Issue updated"),
  COMMENTED_ISSUE("CM", "Issue commented"),
  ASSIGNED_ISSUE("AS", "Issue assigned"),
  ISSUE_VOTE("VT", "Issue voted"),
  ISSUE_TAGGED("TG", "Issue tagged"),
  ISSUE_UNTAGGED("UT", "Issue untagged"),
  BACKUP_STATUS("BK", "Backup status"),
  IMPORT_STATUS("IM", "Import status");

  private final String alias;
  private final String value;

  YouTrackNotificationHeader(String alias, String value) {
    this.alias = alias;
    this.value = value;
  }

  public String getAlias() {
    return alias;
  }

  public String getValue() {
    return value;
  }
}
