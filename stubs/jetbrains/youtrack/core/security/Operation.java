// Stand-in for the host's security model: an operation on an issue, comment or project and the permission it needs.
package jetbrains.youtrack.core.security;

public enum Operation {
  READ(Permission.READ_ISSUE),
  PRIVATE_READ(Permission.PRIVATE_READ_ISSUE);

  private final Permission permission;

  Operation(Permission permission) {
    this.permission = permission;
  }

  public Permission getPermission() {
    return permission;
  }
}
