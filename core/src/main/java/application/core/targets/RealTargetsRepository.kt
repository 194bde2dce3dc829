package application.core.targets

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.db.SqlDriver
import application.core.database.DbDispatchers
import application.core.database.sqldelight.generated.queries.TargetsQueries
import application.core.targets.DbTargetMapper.insert
import application.core.targets.DbTargetMapper.update
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * [TargetsRepository] on the targets table. Local discovery and remote installations each own
 * their own set of rows: [updateDiscovered] touches only discovered targets that are not remote,
 * [updateRemotes] only targets with a [RemoteTargetSpec].
 */
class RealTargetsRepository(
    private val sqlDriver: SqlDriver,
    private val queries: TargetsQueries,
    private val readDispatcher: CoroutineDispatcher = DbDispatchers.READ,
    private val writeDispatcher: CoroutineDispatcher = DbDispatchers.WRITE
) : TargetsRepository {

    override suspend fun fetchAll(): Flow<List<LinkTarget>> = withContext(readDispatcher) {
        queries.selectAll(DbTargetMapper).asFlow().mapToList(readDispatcher)
    }

    override suspend fun fetchLocalEnabled(): Flow<List<LinkTarget>> = withContext(readDispatcher) {
        queries.selectEnabledNotSpecType(REMOTE_SPEC_TYPE, DbTargetMapper).asFlow().mapToList(readDispatcher)
    }

    override suspend fun fetchIconHashes(): Flow<List<IconHash>> = withContext(readDispatcher) {
        queries.selectIconHashes().asFlow().mapToList(readDispatcher).map { rows ->
            rows.mapNotNull { row -> row.iconHash?.let(::IconHash) }
        }
    }

    override suspend fun fetch(id: String): Flow<LinkTarget?> = withContext(readDispatcher) {
        queries.select(id, DbTargetMapper).asFlow().mapToOneOrNull(readDispatcher)
    }

    override suspend fun search(query: String): Flow<List<LinkTarget>> = withContext(readDispatcher) {
        queries.search("%$query%", DbTargetMapper).asFlow().mapToList(readDispatcher)
    }

    override suspend fun update(target: LinkTarget) = withContext(writeDispatcher) {
        queries.update(target)
    }

    override suspend fun reorder(from: LinkTarget, to: LinkTarget) = withContext(writeDispatcher) {
        queries.reorder(from = from.id, to = to.id)
    }

    override suspend fun delete(target: LinkTarget) = withContext(writeDispatcher) {
        queries.delete(target.id)
    }

    override suspend fun deleteAll() = withContext(writeDispatcher) {
        queries.deleteAll()
    }

    override suspend fun exists(id: String): Boolean = withContext(readDispatcher) {
        // Only the id is read, so a row whose spec cannot be decoded still counts.
        queries.select(id) { found, _, _, _, _, _, _ -> found }.executeAsOneOrNull() != null
    }

    /**
     * Stored discovered targets are matched to [list] by spec: a match keeps its id, position and
     * enabled flag and takes the new name and icon hash. New specs are appended as discovered,
     * stored ones missing from [list] are deleted, and targets not discovered stay as they are.
     */
    override suspend fun updateDiscovered(list: List<LinkTarget>) = withContext(writeDispatcher) {
        require(list.none { it.spec is RemoteTargetSpec }) { "Remote targets are updated with updateRemotes" }
        queries.transaction {
            val stored = queries.selectDiscovered(DbTargetMapper).executeAsList()
                .filter { it.spec !is RemoteTargetSpec }
            replaceMatchingSpecs(stored, list.map { it.copy(discovered = true) })
        }
    }

    /**
     * Same as [updateDiscovered] for the targets with a [RemoteTargetSpec], discovered or not.
     */
    override suspend fun updateRemotes(list: List<LinkTarget>) = withContext(writeDispatcher) {
        require(list.all { it.spec is RemoteTargetSpec }) { "Only remote targets are updated with updateRemotes" }
        queries.transaction {
            val stored = queries.selectSpecType(REMOTE_SPEC_TYPE, DbTargetMapper).executeAsList()
            replaceMatchingSpecs(stored, list)
        }
    }

    override suspend fun deleteAllRemote() = withContext(writeDispatcher) {
        queries.deleteAllSpecType(REMOTE_SPEC_TYPE)
    }

    /**
     * Must run inside a transaction. Makes [stored] match [wanted] by spec, in [wanted]'s order for
     * the appended ones.
     */
    private fun replaceMatchingSpecs(stored: List<LinkTarget>, wanted: List<LinkTarget>) {
        val storedBySpec = stored.associateBy { it.spec }
        val wantedSpecs = wanted.mapTo(HashSet()) { it.spec }
        stored.filter { it.spec !in wantedSpecs }.forEach { queries.delete(it.id) }
        for (target in wanted.distinctBy { it.spec }) {
            val match = storedBySpec[target.spec]
            if (match == null) {
                queries.insert(target)
            } else if (match.name != target.name || match.iconHash != target.iconHash) {
                queries.update(match.copy(name = target.name, iconHash = target.iconHash))
            }
        }
    }

    private companion object {
        /**
         * The type tag DbTargetMapper writes for a [RemoteTargetSpec].
         */
        const val REMOTE_SPEC_TYPE = "remote"
    }
}
