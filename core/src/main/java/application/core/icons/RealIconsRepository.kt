/*
 * Stores and reads icon bytes in SQLite, with reads on one dispatcher and writes on another. Most
 * calls go through the generated IconsQueries. The missing-hash check instead builds raw SQL on
 * the shared driver, after validating every hash. Inserts skip hashes that are already stored.
 */
package application.core.icons

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import application.core.database.DbDispatchers
import application.core.database.sqldelight.generated.queries.IconsQueries
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import shared.util.Hashing

/**
 * Icons in the SQLite database, keyed by their SHA-256 hash.
 */
class RealIconsRepository(
    private val sqlDriver: SqlDriver,
    private val queries: IconsQueries,
    private val readDispatcher: CoroutineDispatcher = DbDispatchers.READ,
    private val writeDispatcher: CoroutineDispatcher = DbDispatchers.WRITE
) : IconsRepository {
    override suspend fun fetchBytesByHash(hash: String): ByteArray? = withContext(readDispatcher) {
        queries.selectByHash(hash, mapper = DbIconMapper).executeAsOneOrNull()?.bytes
    }

    /**
     * withContext only covers building the flow. Collection runs in the collector's context, and
     * each emission re-runs the query.
     */
    override suspend fun fetchByHashes(hashes: Set<String>): Flow<List<Icon>> = withContext(readDispatcher) {
        queries.selectByHashes(hashes, DbIconMapper).asFlow().map { it.executeAsList() }
    }

    override suspend fun queryMissingIconHashes(hashes: Set<String>): Set<String> = withContext(readDispatcher) {
        // Validation must happen before the hashes are spliced into SQL text. Empty input returns
        // early because joinToString would still emit the prefix and postfix.
        Hashing.requireValidSha256HexHashes(hashes)
        if (hashes.isEmpty()) return@withContext emptySet()

        /* The hashes are validated above, so they are inlined as a VALUES list */
        val query = hashes.joinToString(
            separator = "'), ('",
            prefix = "('",
            postfix = "')"
        )
        // For example, {a1, b2} gives VALUES ('a1'), ('b2') EXCEPT SELECT hash FROM DbIcon; which
        // returns the hashes not yet stored.
        val statement = "VALUES $query EXCEPT SELECT hash FROM DbIcon;"

        // No statement identifier and zero bound parameters are passed, since the values are
        // already inlined.
        sqlDriver.executeQuery(null, statement, { cursor ->
            buildList {
                while (cursor.next().value) {
                    add(cursor.getString(0))
                }
            }.filterNotNull().let { QueryResult.Value(it) }
        }, 0).value.toSet()
    }

    override suspend fun insertMissing(icon: Icon) = withContext(writeDispatcher) {
        queries.transaction {
            // The existence check and the insert share one transaction, so a hash that is already
            // stored is not inserted again.
            val exists = queries.selectExistsByHash(icon.hash).executeAsOne()
            if (!exists) queries.insert(hash = icon.hash, bytes = icon.bytes)
        }
    }

    /**
     * The whole set is checked and inserted inside a single transaction.
     */
    override suspend fun insertMissing(icons: Set<Icon>) = withContext(writeDispatcher) {
        queries.transaction {
            for (icon in icons) {
                val exists = queries.selectExistsByHash(icon.hash).executeAsOne()
                if (!exists) queries.insert(hash = icon.hash, bytes = icon.bytes)
            }
        }
    }

    override suspend fun deleteAll() = withContext(writeDispatcher) {
        queries.deleteAll()
    }

    override suspend fun deleteNotIn(hashes: List<String>) = withContext(writeDispatcher) {
        queries.deleteNotIn(hashes)
    }
}
