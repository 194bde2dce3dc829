package application.core.targets

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow

private val logger = KotlinLogging.logger {}

/**
 * Repository interface for targets.
 * Used to store, retrieve, update and filter targets.
 */
interface TargetsRepository {

    /**
     * Get a list of all saved targets.
     */
    suspend fun fetchAll(): Flow<List<LinkTarget>>

    /**
     * Get a list of all locally enabled targets.
     */
    suspend fun fetchLocalEnabled(): Flow<List<LinkTarget>>

    /**
     * Obtain the icon hashes of all saved targets.
     */
    suspend fun fetchIconHashes(): Flow<List<IconHash>>

    /**
     * Fetch a single target with certain id.
     */
    suspend fun fetch(id: String): Flow<LinkTarget?>

    /**
     * Search targets by name.
     */
    suspend fun search(query: String): Flow<List<LinkTarget>>

    /**
     * Update specific target.
     */
    suspend fun update(target: LinkTarget)

    /**
     * Reorder target.
     */
    suspend fun reorder(from: LinkTarget, to: LinkTarget)

    /**
     * Delete single target.
     */
    suspend fun delete(target: LinkTarget)

    /**
     * Delete all targets.
     */
    suspend fun deleteAll()

    /**
     * Does the target with given id exist.
     */
    suspend fun exists(id: String): Boolean

    /**
     * Update all locally discovered targets at once.
     */
    suspend fun updateDiscovered(list: List<LinkTarget>)

    /**
     * Update all remotely discovered targets at once.
     */
    suspend fun updateRemotes(list: List<LinkTarget>)

    /**
     * Delete all remotely discovered targets.
     */
    suspend fun deleteAllRemote()

}
