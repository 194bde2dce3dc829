package application.core.links

import application.core.database.sqldelight.generated.queries.DbSentLink
import kotlinx.coroutines.flow.Flow

/**
 * Links sent to remote installations, mirroring the sent-links queries.
 */
interface SentLinksRepository {

    suspend fun fetchAll(): Flow<List<DbSentLink>>

    /**
     * Stores a sent link under a new id.
     */
    suspend fun insert(url: String, installationId: String, targetId: String?)

    suspend fun delete(ids: Collection<String>)

    suspend fun deleteAll()
}
