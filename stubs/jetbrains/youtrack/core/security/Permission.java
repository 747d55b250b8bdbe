// Stand-in for the host's security model: the permissions a user may hold (a set of these names per user).
package jetbrains.youtrack.core.security;

public enum Permission {
  READ_ISSUE,
  PRIVATE_READ_ISSUE,
  CREATE_COMMENT,
  UPDATE_PROJECT,
  READ_HIDDEN_STUFF,
  ADMIN_READ_APP,
  ADMIN_UPDATE_APP
}
