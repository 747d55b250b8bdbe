// Stand-in for the host's plugin API: an issue as notification templates see it.
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface IIssueAdapter {
  String getId();

  Object get(String key);

  boolean isFixed();

  boolean isResolved();

  boolean isStarred();

  Iterable<Entity> getAttachments();

  int getInvisibleAttachmentCount();

  Iterable<Entity> getTags();

  Iterable<String> getLinkRoles();

  Iterable<Entity> getLinkedIssues(String linkRole);

  Iterable<? extends IFieldAdapter> getFields();

  Entity getAdaptedIssue();
}
