/*
 * Exercises RealIconsRepository on an in-memory database. queryMissingIconHashes returns the
 * subset of the given hashes that have no stored icon, so each step below is checked through the
 * hashes still missing. The test also covers fetching bytes and icons by hash, deleteNotIn,
 * deleteAll, and refusal of malformed hashes.
 */
package application.core.icons

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import application.core.database.openApplicationDatabaseDriver
import application.core.database.sqldelight.generated.ApplicationDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class RealIconsRepositoryTest {
    private val driver = openApplicationDatabaseDriver(JdbcSqliteDriver.IN_MEMORY)
    private val repository = RealIconsRepository(driver, ApplicationDatabase(driver).iconsQueries)

    @AfterTest
    fun close() = driver.close()

    @Test
    fun `missing hashes follow inserts and deleteNotIn`() = runBlocking {
        val (a, b, c) = listOf(Icon(byteArrayOf(1)), Icon(byteArrayOf(2)), Icon(byteArrayOf(3)))
        val all = setOf(a.hash, b.hash, c.hash)
        repository.insertMissing(a)
        assertEquals(setOf(b.hash, c.hash), repository.queryMissingIconHashes(all))
        // An empty input gives an empty result.
        assertEquals(emptySet(), repository.queryMissingIconHashes(emptySet()))

        // a is already stored, so inserting it again must neither fail nor duplicate it.
        repository.insertMissing(setOf(a, b))
        assertEquals(setOf(c.hash), repository.queryMissingIconHashes(all))
        assertContentEquals(byteArrayOf(2), repository.fetchBytesByHash(b.hash))
        assertEquals(setOf(a, b), repository.fetchByHashes(all).first().toSet())

        // Keeps only b, so a and c become missing again.
        repository.deleteNotIn(listOf(b.hash))
        assertEquals(setOf(a.hash, c.hash), repository.queryMissingIconHashes(all))
        repository.deleteAll()
        assertEquals(all, repository.queryMissingIconHashes(all))
    }

    @Test
    fun `a hash that is not sha-256 hex is refused before reaching SQL`() {
        assertFailsWith<IllegalArgumentException> {
            // The value is not 64 lowercase hex characters, so the repository must throw
            // IllegalArgumentException. runBlocking passes the exception on to assertFailsWith.
            runBlocking { repository.queryMissingIconHashes(setOf("x'), ('y")) }
        }
    }
}
