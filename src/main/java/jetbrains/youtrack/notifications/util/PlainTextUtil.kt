/*
 * Converts an HTML string to plain text. It runs an htmlparser Parser over the string with a
 * SmartStringBean visitor and returns the text that visitor collected. A ParserException is
 * rethrown as an unchecked exception. The one-argument form always includes link targets.
 */
package jetbrains.youtrack.notifications.util

import jetbrains.charisma.plugins.IPlainTextUtil

import org.htmlparser.Parser
import org.htmlparser.scanners.ScriptScanner
import org.htmlparser.util.ParserException

class PlainTextUtil : IPlainTextUtil {
    override fun toPlainText(htmlText: String): String? {
        return toPlainText(htmlText, true)
    }

    fun toPlainText(htmlText: String, setLinks: Boolean): String? {
        try {
            val parser = Parser()
            parser.setInputHTML(htmlText)
            // ScriptScanner.STRICT is a static field, so this setting applies to every parser in
            // the process, not just this one.
            ScriptScanner.STRICT = false
            val bean = SmartStringBean(this)
            bean.collapse = true
            bean.setLinks(setLinks)
            bean.replaceNonBreakingSpaces = false
            parser.visitAllNodesWith(bean)
            return bean.strings
        } catch (e: ParserException) {
            throw RuntimeException("Can't parse html string", e)
        }
    }

}
