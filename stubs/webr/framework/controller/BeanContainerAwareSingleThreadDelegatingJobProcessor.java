// Stand-in for the host web framework's job processor bean: runs its jobs one at a time on its own daemon thread.
package webr.framework.controller;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;

public class BeanContainerAwareSingleThreadDelegatingJobProcessor extends JobProcessor {
    private final String name;
    private Thread thread;

    public BeanContainerAwareSingleThreadDelegatingJobProcessor(String name) {
        this.name = name;
    }

    @Override
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            try {
                Job job;
                while ((job = nextJob()) != null) {
                    try {
                        run(job);
                    } catch (Throwable t) { // the exception handler itself failed
                        t.printStackTrace();
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the thread after the job it is running; jobs still pending are not run. */
    @Override
    public void finish() {
        stopTaking();
    }
}
