// Stand-in for the host's search "me" analysis: which users the word "me" of a query can stand for on an issue.
package jetbrains.charisma.smartui.parser.search

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class MeUserAnalyzer {
    /** Without "me" in the query every user fits; with it, the users whose login occurs in the issue's text. */
    fun getMeData(result: IParseResult, issue: Entity): MeUserData {
        if (!(result as ParseResult).usesMe) return MeUserData(null)
        val text = Parser.issueWords(issue)
        return MeUserData(DnqUtils.getTransientStore().getAll("User").filter { text.containsAll(Parser.loginWords(it)) }.toSet())
    }
}

/** [users] null means any user. */
class MeUserData(private val users: Set<Entity>?) {
    fun hasUser(user: Entity?): Boolean = users == null || user in users

    fun filterWatchRules(watchRules: Iterable<Entity>): Iterable<Entity> = watchRules.filter { hasUser(AssociationSemantics.getToOne(it, "owner")) }
}
