/*
 * A StringWriter that refuses writes once the total characters written exceed a size cap, or once
 * a time limit has passed since the writer was created. Every write override checks both limits
 * before delegating, so a failing write is never appended. A failed check logs and throws
 * TemplateRenderTimedOutException. Both limits come from system properties, read when the
 * companion is initialized; a value of 0 disables that limit.
 */
package jetbrains.youtrack.notifications.util

import java.io.StringWriter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.youtrack.notifications.main.TemplateRenderTimedOutException

import mu.KLogging

open class TimeAndSizeLimitedStringWriter : StringWriter() {

    /**
     * Counts the characters requested so far, including those of the write that trips the limit.
     */
    private val size = AtomicInteger(0)
    private val creationTime = System.currentTimeMillis()

    override fun write(c: Int) {
        assertSizeAndTimeout(1)
        super.write(c)
    }

    override fun write(cbuf: CharArray?, off: Int, len: Int) {
        assertSizeAndTimeout(len)
        super.write(cbuf, off, len)
    }

    override fun write(str: String) {
        assertSizeAndTimeout(str.length)
        super.write(str)
    }

    override fun write(str: String?, off: Int, len: Int) {
        assertSizeAndTimeout(len)
        super.write(str, off, len)
    }

    // a limit of 0 turns the corresponding check off
    private fun assertSizeAndTimeout(delta: Int) {
        // The count grows before the comparison. With the default 1048576, a 10-char write at
        // 1048570 reaches 1048580 and throws. Every later write fails too, since the count never
        // shrinks.
        if (MAX_RENDERED_NOTIFICATION_SIZE != 0 && size.addAndGet(delta) > MAX_RENDERED_NOTIFICATION_SIZE) {
            val error =
                TemplateRenderTimedOutException(
                    "Maximum notification size limit exceeded. Check your notification templates for loops and recursive inclusion",
                    null
                )
            logger.error(error) { "Notification size limit exceeded" }
            throw error
        }
        // Time is measured from construction, not from the first write.
        if (MAX_NOTIFICATION_RENDER_TIME != 0 && (System.currentTimeMillis() - creationTime > MAX_NOTIFICATION_RENDER_TIME)) {
            val error = TemplateRenderTimedOutException(
                "Maximum notification render time limit exceeded. Check your notification templates for loops and recursive inclusion",
                null
            )
            logger.error(error) { "Notification render time limit exceeded" }
            throw error
        }
    }

    companion object : KLogging() {
        /**
         * Defaults are 1048576 characters and 60000 ms.
         */
        val MAX_RENDERED_NOTIFICATION_SIZE: Int = Integer.getInteger("jetbrains.youtrack.notification.max_notification_size", 1024 * 1024);
        val MAX_NOTIFICATION_RENDER_TIME: Int = Integer.getInteger("jetbrains.youtrack.notification.max_notification_render_time", TimeUnit.MINUTES.toMillis(1).toInt())
    }

}
