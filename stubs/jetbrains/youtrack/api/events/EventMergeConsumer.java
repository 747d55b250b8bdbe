// Stand-in for the host's issue events: a receiver of event merges (the host's dispatcher calls every such bean).
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

public interface EventMergeConsumer {
  boolean isEnabled(Entity issue);

  /** Called with the first stored event of a merge as soon as that event is recorded. */
  void onMergeStart(Entity event);

  void onMerge(EventMerge merge);
}
