// Stand-in for the host's user merge and delete: every UserMergeHandler bean (highest priority first) moves what
// belongs to the user, then the user is deleted.
package jetbrains.host

import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class UserMerges(private val handlers: List<UserMergeHandler>) {
    fun merge(from: Entity, into: Entity) = remove(from) { it.userMerged(from, into) }

    fun delete(user: Entity, successor: Entity) = remove(user) { it.userDeleted(user, successor) }

    private fun remove(user: Entity, call: (UserMergeHandler) -> Unit) = DnqUtils.getTransientStore().transactional {
        handlers.sortedByDescending { it.priority() }.forEach(call)
        user.delete()
    }
}
