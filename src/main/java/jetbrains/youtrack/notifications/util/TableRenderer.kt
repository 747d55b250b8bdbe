/*
 * Lays out an HTML table as plain text. The constructor converts each TD/TH cell's inner HTML into
 * a TableCell through PlainTextUtil. print then writes each row as many text lines as its tallest
 * cell. Each line holds the matching line of every cell, each followed by a space. Columns are not
 * padded to a common width, so they do not line up vertically.
 */
package jetbrains.youtrack.notifications.util

import java.io.IOException

import mu.KLogging

import org.htmlparser.tags.CompositeTag
import org.htmlparser.tags.TableColumn
import org.htmlparser.tags.TableHeader
import org.htmlparser.tags.TableRow
import org.htmlparser.tags.TableTag

class TableRenderer(private val util: PlainTextUtil, tableTag: TableTag) {
    private val myRows = ArrayList<List<TableCell>>()

    fun print(appendable: Appendable) {
        // Short rows are filled out with null cells so every line gets the same number of
        // separators. With rows of 3 and 1 cells, the second row still prints 3 separators.
        val columnCount = columnCount
        for (row in myRows) {
            // A row whose cells all have no lines has height 0 and prints nothing, not even a line
            // break.
            val height = getHeight(row)
            for (i in 0 until height) {
                // print row
                for (j in 0 until columnCount) {
                    val cell: TableCell? = if (j < row.size) row[j] else null
                    printLine(appendable, cell, i)
                    printColumnSeparator(appendable)
                }
                printRowSeparator(appendable)
            }
        }
    }

    private fun getHeight(row: List<TableCell>): Int {
        val cell = row.maxByOrNull { obj: TableCell -> obj.height }
        return cell?.height ?: 0
    }

    private val columnCount: Int
        private get() {
            val list = myRows.maxByOrNull { obj: List<TableCell> -> obj.size }
            return list?.size ?: 0
        }

    private fun printLine(buffer: Appendable, tableCell: TableCell?, lineNumber: Int) {
        try {
            // Cells with fewer lines than the row height print nothing for the lines past their
            // end.
            if (tableCell != null && lineNumber < tableCell.height) {
                buffer.append(tableCell.getLine(lineNumber))
            }
        } catch (e: IOException) {
            logger.error(e) { "Failed to print table cell line" }
        }
    }

    private fun printColumnSeparator(buffer: Appendable) {
        try {
            buffer.append(COLUMN_SEPARATOR)
        } catch (e: IOException) {
            logger.error(e) { "Failed to print table column separator" }
        }
    }

    private fun printRowSeparator(buffer: Appendable) {
        try {
            // Formatting %n yields the platform line separator.
            buffer.append(String.format(ROW_SEPARATOR))
        } catch (e: IOException) {
            logger.error(e) { "Failed to print table row separator" }
        }
    }

    companion object : KLogging() {
        private const val COLUMN_SEPARATOR = " "
        private const val ROW_SEPARATOR = "%n"
    }

    init {
        for (row in tableTag.rows) {
            val rowCells = ArrayList<TableCell>()
            myRows.add(rowCells)
            for (cell in row.childrenAsNodeArray) {
                // Only TD and TH children become cells; other child nodes, such as whitespace
                // text, are skipped.
                if (cell is TableColumn || cell is TableHeader) {
                    val columnTag = cell as CompositeTag
                    // This is recursive: the cell's HTML goes through the same converter, with
                    // links on. Nested lists or tables inside a cell are therefore rendered too.
                    val cellContent = util.toPlainText(columnTag.childrenHTML)
                    rowCells.add(TableCell(cellContent))
                }
            }
        }
    }
}
