// Stand-in for the host's workflow wrappers: a sequence of wrapped entities.
package jetbrains.youtrack.api.workflow.wrappers;

public interface WorkflowSequence extends Iterable<EntityWrapper> {
  EntityWrapper get(int index);
}
