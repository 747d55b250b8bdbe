// Stand-in for the host's entity store: an entity as seen inside a transaction.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
}
