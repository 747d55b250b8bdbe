// Stand-in for the host's base job class: a job identified by an id, equal to any job with an equal id.
package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.Job;

public abstract class CharismaJob extends Job {
    private final Object id;

    protected CharismaJob(Object id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CharismaJob && id.equals(((CharismaJob) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + id + "]";
    }
}
