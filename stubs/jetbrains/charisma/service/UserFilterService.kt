// Stand-in for the host's user lookup: the user whose login is the longest prefix of a text.
package jetbrains.charisma.service

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class UserFilterService {
    fun searchGreedyByLogin(text: String): Entity? = DnqUtils.getTransientStore().getAll("User")
        .map { it to PrimitiveAssociationSemantics.get(it, "login", String::class.java, null) }
        .filter { (_, login) -> !login.isNullOrEmpty() && text.startsWith(login, ignoreCase = true) }
        .maxByOrNull { (_, login) -> login!!.length }?.first
}
