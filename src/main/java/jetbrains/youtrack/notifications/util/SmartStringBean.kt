/*
 * Extends htmlparser's StringBean text extractor so that lists, tables and links come out readably
 * as plain text. Opening OL/UL tags push a level onto a stack of lists, and closing tags pop it.
 * Each bullet prints an indent and a marker taken from the innermost level. A table tag is handed
 * to TableRenderer, which writes the whole table into the buffer. The flag set afterwards stops
 * the visitor from descending into that table's children.
 */
package jetbrains.youtrack.notifications.util

import java.util.LinkedList

import org.htmlparser.Tag
import org.htmlparser.beans.StringBean
import org.htmlparser.tags.Bullet
import org.htmlparser.tags.BulletList
import org.htmlparser.tags.LinkTag
import org.htmlparser.tags.TableTag

class SmartStringBean(private val util: PlainTextUtil) : StringBean() {

    /**
     * One open list level: its kind, plus the number the next OL bullet will print, starting at 1.
     */
    private class ListItem(internal var myType: ListType) {
        internal var myItemNumber: Int = 1

    }

    private enum class ListType {
        UL, OL
    }

    private val myListItems: LinkedList<ListItem> = LinkedList()
    private var myRenderingTable: Boolean = false

    override fun visitTag(tag: Tag) {
        // Cleared on every start and end tag, so recursion is suppressed only right after the
        // table tag that set it.
        myRenderingTable = false
        if (tag is BulletList) {
            val name = tag.getTagName()
            if (name.equals("OL", ignoreCase = true)) {
                push(ListType.OL)
            } else if (name.equals("UL", ignoreCase = true)) {
                push(ListType.UL)
            }
        } else if (tag is TableTag) {
            carriageReturn()
            val renderer = TableRenderer(util, tag)
            renderer.print(mBuffer)
            myRenderingTable = true
        } else if (tag is Bullet) {
            printBullet()
        } else if (tag is LinkTag) {
            // The target is written between angle brackets instead of the link's own text
            // handling.
            if (links) {
                mBuffer.append("< ")
                mBuffer.append(tag.link)
                mBuffer.append(" >")
            }
        } else {
            super.visitTag(tag)
        }
    }

    override fun visitEndTag(tag: Tag) {
        myRenderingTable = false
        if (tag.tagName.equals("OL", ignoreCase = true)) {
            pop()
        } else if (tag.tagName.equals("UL", ignoreCase = true)) {
            pop()
        } else {
            super.visitEndTag(tag)
        }
    }

    // a table is rendered as a whole, so its children are not visited again
    override fun shouldRecurseChildren(): Boolean {
        return !myRenderingTable
    }

    private fun push(type: ListType) {
        myListItems.addLast(ListItem(type))
    }

    /**
     * An unmatched closing list tag is ignored rather than failing on an empty stack.
     */
    private fun pop() {
        if (!myListItems.isEmpty()) {
            myListItems.removeLast()
        }
    }

    private fun printBullet() {
        carriageReturn()
        // Indents two spaces for each enclosing level beyond the innermost. With three nested
        // lists, s is 2 and four spaces are written.
        var i = 0
        val s = myListItems.size - 1
        while (i < s) {
            mBuffer.append("  ")
            ++i
        }
        // A bullet outside any list gets only the line break, with no marker.
        if (!myListItems.isEmpty()) {
            val item = myListItems.last
            when (item.myType) {
                ListType.OL -> mBuffer.append(item.myItemNumber)
                        .append(". ")
                ListType.UL -> mBuffer.append("* ")
            }
            // Advancing after printing makes successive OL items read 1., 2., 3.
            item.myItemNumber++
        }
    }
}
