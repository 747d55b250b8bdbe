// Stand-in for the host's search query parser: an error found in a query.
package jetbrains.charisma.smartui.parser.searchRequest

import jetbrains.charisma.smartui.persistent.Context

class ParseError(private val text: String) {
    fun getMessage(context: Context): String = text
}
