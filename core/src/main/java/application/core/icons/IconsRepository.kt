package application.core.icons

import kotlinx.coroutines.flow.Flow

/**
 * Icons are keyed by hash, matching Icon equality. Inserting an icon whose hash is already stored
 * does not replace the stored bytes.
 */
interface IconsRepository {

    /**
     * Get bytes of an icon by hash, if present
     */
    suspend fun fetchBytesByHash(hash: String): ByteArray?

    /**
     * Get the icons matching the given hashes
     */
    suspend fun fetchByHashes(hashes: Set<String>): Flow<List<Icon>>

    /**
     * Query given hashes and find the ones not present in the db
     */
    suspend fun queryMissingIconHashes(hashes: Set<String>): Set<String>

    /**
     * Insert an icon if not existing (check based on hash)
     */
    suspend fun insertMissing(icon: Icon)

    /**
     * Insert the given icons that are not existing yet (check based on hash)
     */
    suspend fun insertMissing(icons: Set<Icon>)

    /**
     * Delete all icons
     */
    suspend fun deleteAll()

    /**
     * Delete icons whose hashes are not in the given list
     */
    suspend fun deleteNotIn(hashes: List<String>)

}
