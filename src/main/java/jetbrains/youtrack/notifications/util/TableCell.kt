/*
 * Holds one table cell's text, split into lines on runs of CR/LF characters. Its height is the
 * line count and its width is the length of the longest line; null text gives a cell with no
 * lines.
 */
package jetbrains.youtrack.notifications.util

import java.util.regex.Pattern

class TableCell(multilineText: String?) {
    private val myLines: Array<String>
    /**
     * -1 means the width has not been computed yet; the getter computes it once, on first use.
     */
    private var myWidth = -1

    val width: Int
        get() {
            if (myWidth == -1) {
                myWidth = 0
                for (line in myLines) {
                    myWidth = Math.max(myWidth, line.length)
                }
            }
            return myWidth
        }

    val height: Int
        get() = myLines.size

    fun getLine(line: Int): String {
        return myLines[line]
    }

    companion object {
        /**
         * A run such as CR LF CR LF counts as a single break, so blank lines inside a cell
         * disappear.
         */
        private val LINE_END: Pattern = Pattern.compile("[\\n\\r]+")
        private val NO_LINES = emptyArray<String>()
    }

    init {
        myLines =
            if (multilineText != null) LINE_END.split(multilineText) ?: NO_LINES else NO_LINES
    }
}
