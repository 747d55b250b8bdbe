// Stand-in for the host's data refactoring helpers: working through a query in batches while the work shrinks it.
package jetbrains.youtrack.refactoring

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
private const val BATCH = 100

/**
 * Takes the first entities of the query again and again, each batch in its own transaction, until the query is empty:
 * the action must take each entity out of the query (e.g. delete it). progress is a format with the count done so far.
 */
fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(progress: String, action: (T) -> Unit) {
    var processed = 0
    while (true) {
        val batch = entityType.storeContainer.store.transactional { asSequence().take(BATCH).toList().onEach(action) }
        if (batch.isEmpty()) return
        processed += batch.size
        logger.info { progress.format(processed) }
    }
}
