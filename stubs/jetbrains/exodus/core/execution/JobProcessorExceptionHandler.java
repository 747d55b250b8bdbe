// Stand-in for the host's job execution layer: receives what a job threw.
package jetbrains.exodus.core.execution;

public interface JobProcessorExceptionHandler {
    void handle(JobProcessor processor, Job job, Throwable t);
}
