/*
 * Registers a Spring service whose createWriter returns a new size- and time-limited string writer
 * on each call.
 */
package jetbrains.youtrack.notifications.util

import java.io.StringWriter

import jetbrains.youtrack.notifications.controller.NotificationWriterFactory

import org.springframework.stereotype.Service

@Service("notificationWriterFactory")
class NotificationWriterFactoryImpl : NotificationWriterFactory {
    override fun createWriter(): StringWriter {
        return TimeAndSizeLimitedStringWriter()
    }
}
