// Stand-in for the host's job execution layer: a unit of work run by a JobProcessor.
package jetbrains.exodus.core.execution;

/**
 * Subclasses may override equals/hashCode: a processor keeps at most one of a set of equal jobs pending.
 */
public abstract class Job {
    private JobProcessor processor;

    /** The processor this job was last queued on, or null. */
    public JobProcessor getProcessor() {
        return processor;
    }

    void setProcessor(JobProcessor processor) {
        this.processor = processor;
    }

    protected abstract void execute() throws Throwable;
}
