// Stand-in for the host's workflow wrappers: one entity seen by name, its properties, links and methods.
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;

public interface EntityWrapper {
  Entity getEntity();

  boolean hasProperty(String name);

  /** The property or link value; entities come back wrapped, to-many links as a WorkflowSequence. */
  Object get(String name);

  boolean hasMethod(String name);

  Object invoke(String name);

  Object invoke(String name, Object[] args);
}
