// Stand-in for the host's date formats: named Joda patterns.
package jetbrains.youtrack.core.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateFormats {
    private val patterns = mapOf("humanDateTime" to "d MMM yyyy HH:mm")

    fun getFormatter(name: String): DateTimeFormatter =
        DateTimeFormat.forPattern(patterns.getValue(name))
}
