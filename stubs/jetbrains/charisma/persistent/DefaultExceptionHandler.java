// Stand-in for the host's default job exception handler: logs what a job threw.
package jetbrains.charisma.persistent;

import java.util.logging.Level;
import java.util.logging.Logger;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;

public class DefaultExceptionHandler implements JobProcessorExceptionHandler {
    private static final Logger log = Logger.getLogger(DefaultExceptionHandler.class.getName());

    @Override
    public void handle(JobProcessor processor, Job job, Throwable t) {
        log.log(Level.SEVERE, "Job " + job + " failed", t);
    }
}
