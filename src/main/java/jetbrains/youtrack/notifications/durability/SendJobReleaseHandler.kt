/*
 * Chains release steps: a handle call releases this handler, then the handler merged into it,
 * which passes on along its own chain.
 */
package jetbrains.youtrack.notifications.durability

abstract class SendJobReleaseHandler(private val monitor: MergeReleaseMonitor) {
    private var mergedHandler: SendJobReleaseHandler? = null

    fun handle() {
        release()

        mergedHandler?.handle()
    }

    protected abstract fun release();

    /**
     * Replaces any earlier merged handler, so only one follows this one.
     */
    fun setMergedHandler(handler: SendJobReleaseHandler) {
        mergedHandler = handler
    }
}
