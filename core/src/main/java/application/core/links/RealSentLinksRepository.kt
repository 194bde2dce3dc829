/*
 * Stores and reads links sent to remote installations through the sent-links queries. fetchAll
 * returns a flow that re-runs the select whenever the table changes. Every write switches to the
 * write dispatcher, which runs one write at a time.
 */
package application.core.links

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import application.core.database.DbDispatchers
import application.core.database.sqldelight.generated.queries.DbSentLink
import application.core.database.sqldelight.generated.queries.SentLinksQueries
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import shared.data.generateIdentity

/**
 * [SentLinksRepository] on the sent links table; each inserted row gets a new id.
 */
class RealSentLinksRepository(
    private val sqlDriver: SqlDriver,
    private val queries: SentLinksQueries,
    private val readDispatcher: CoroutineDispatcher = DbDispatchers.READ,
    private val writeDispatcher: CoroutineDispatcher = DbDispatchers.WRITE
) : SentLinksRepository {

    /**
     * withContext covers only building the flow. The query itself runs each time the flow is
     * collected or the table changes, on readDispatcher through mapToList.
     */
    override suspend fun fetchAll(): Flow<List<DbSentLink>> = withContext(readDispatcher) {
        queries.selectAll().asFlow().mapToList(readDispatcher)
    }

    /**
     * Each call stores a row under an id from generateIdentity, so the caller never chooses the id
     * and gets none back.
     */
    override suspend fun insert(url: String, installationId: String, targetId: String?) = withContext(writeDispatcher) {
        queries.insert(
            id = generateIdentity(),
            url = url,
            installationId = installationId,
            targetId = targetId,
        )
    }

    override suspend fun delete(ids: Collection<String>) = withContext(writeDispatcher) {
        queries.delete(ids)
    }

    override suspend fun deleteAll() = withContext(writeDispatcher) {
        queries.deleteAll()
    }
}
