/*
 * Gathers notification reasons per user: tag, saved-search and mention reasons are each added to
 * that user's CompositeReason. For tag and saved-search reasons the user is the owner of the watch
 * rule. The map is created on the first add, so before that getTasks returns null and isNotEmpty
 * returns false.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public class NotificationTasks {

    /**
     * This stays null until a reason is added. Each key is a user entity and holds at most one
     * CompositeReason.
     */
    private Map<Entity, CompositeReason> tasks;

    public void addSavedSearchReason(Entity watchRule, String issueId) {
        getOrCreateUserCompositeReason(AssociationSemantics.getToOne(watchRule, "owner")).addSavedSearchReason(new SavedSearchReason(watchRule, issueId));
    }

    public void addTagReason(Entity watchRule, String issueId) {
        getOrCreateUserCompositeReason(AssociationSemantics.getToOne(watchRule, "owner")).addTagReason(new TagReason(watchRule, issueId));
    }

    public void addMentionReason(Entity mentionedUser, Entity mentioningEntity, String issueId) {
        getOrCreateUserCompositeReason(mentionedUser).addMentionReason(new MentionReason(mentioningEntity, issueId));
    }

    /**
     * Reuses the user's existing CompositeReason, so several reasons for one user accumulate in a
     * single entry.
     */
    private CompositeReason getOrCreateUserCompositeReason(Entity user) {
        if (tasks == null) {
            tasks = MapSequence.fromMap(new HashMap<Entity, CompositeReason>());
        }
        CompositeReason result = MapSequence.fromMap(tasks).get(user);
        if (result == null) {
            result = new CompositeReason();
            MapSequence.fromMap(tasks).put(user, result);
        }
        return result;
    }

    /**
     * This is true once any reason has been added, because the map is only ever created by a call
     * that immediately inserts an entry.
     */
    public boolean isNotEmpty() {
        return tasks != null;
    }

    public Map<Entity, CompositeReason> getTasks() {
        return tasks;
    }
}
