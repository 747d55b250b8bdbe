// Stand-in for the host's job execution layer: the queue of pending jobs, immediate or delayed.
package jetbrains.exodus.core.execution;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds pending jobs, each with the time it becomes due; a subclass supplies the thread that
 * takes them with {@link #nextJob()} and runs them with {@link #run(Job)}.
 * All state is guarded by this object's monitor.
 */
public abstract class JobProcessor {
    private static final class Pending {
        final Job job;
        final long due;

        Pending(Job job, long due) {
            this.job = job;
            this.due = due;
        }
    }

    private final List<Pending> pending = new ArrayList<>();
    private int running;
    private boolean stopped;
    private volatile JobProcessorExceptionHandler exceptionHandler;

    public abstract void start();

    public abstract void finish();

    public JobProcessorExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public void setExceptionHandler(JobProcessorExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /** Queues the job to run now, unless an equal job is already pending. */
    public synchronized void queue(Job job) {
        if (indexOfEqual(job) >= 0) {
            return;
        }
        add(job, System.currentTimeMillis());
    }

    /**
     * Queues the job to run after the delay; an equal pending job is removed and returned
     * (null if there was none).
     */
    public synchronized Job queueIn(Job job, long millis) {
        int i = indexOfEqual(job);
        Job replaced = i >= 0 ? pending.remove(i).job : null;
        add(job, System.currentTimeMillis() + millis);
        return replaced;
    }

    /** Number of jobs queued or delayed and not yet started. */
    public synchronized int pendingJobs() {
        return pending.size();
    }

    /**
     * Stand-in helper for tests: blocks until no job is pending or running, or the
     * timeout passes. Returns true if the processor became idle.
     */
    public synchronized boolean waitForJobs(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!pending.isEmpty() || running > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /**
     * Waits for the earliest due job and takes it, counting it as running; returns null once
     * {@link #stopTaking()} was called.
     */
    protected synchronized Job nextJob() throws InterruptedException {
        while (!stopped) {
            Pending first = null;
            for (Pending p : pending) {
                if (first == null || p.due < first.due) {
                    first = p;
                }
            }
            long now = System.currentTimeMillis();
            if (first != null && first.due <= now) {
                pending.remove(first);
                running++;
                return first.job;
            }
            if (first == null) {
                wait();
            } else {
                wait(first.due - now);
            }
        }
        return null;
    }

    /** Runs a job taken by {@link #nextJob()}; whatever it throws goes to the exception handler. */
    protected void run(Job job) {
        try {
            job.execute();
        } catch (Throwable t) {
            JobProcessorExceptionHandler handler = exceptionHandler;
            if (handler != null) {
                handler.handle(this, job, t);
            } else {
                t.printStackTrace();
            }
        } finally {
            synchronized (this) {
                running--;
                notifyAll();
            }
        }
    }

    /** Makes {@link #nextJob()} return null from now on; jobs still pending stay pending. */
    protected synchronized void stopTaking() {
        stopped = true;
        notifyAll();
    }

    private int indexOfEqual(Job job) {
        for (int i = 0; i < pending.size(); i++) {
            if (pending.get(i).job.equals(job)) {
                return i;
            }
        }
        return -1;
    }

    private void add(Job job, long due) {
        job.setProcessor(this);
        pending.add(new Pending(job, due));
        notifyAll();
    }
}
