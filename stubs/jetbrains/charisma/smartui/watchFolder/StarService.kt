// Stand-in for the host's stars: a star is the user's own tag named "Star"; issues carrying it are starred.
package jetbrains.charisma.smartui.watchFolder

import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence

class StarService {
    val starName: String = "Star"

    fun findStar(user: XdUser): XdIssueTag? = XdIssueTag.all().asSequence().firstOrNull { it.name == starName && it.owner == user }
}
