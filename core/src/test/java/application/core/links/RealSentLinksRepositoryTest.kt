/*
 * Exercises RealSentLinksRepository on an in-memory database. Each insert stores a URL, an
 * installation id and an optional target id. Rows are read back with fetchAll and removed by id or
 * all at once.
 */
package application.core.links

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import application.core.database.openApplicationDatabaseDriver
import application.core.database.sqldelight.generated.ApplicationDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RealSentLinksRepositoryTest {
    private val driver = openApplicationDatabaseDriver(JdbcSqliteDriver.IN_MEMORY)
    private val repository = RealSentLinksRepository(driver, ApplicationDatabase(driver).sentLinksQueries)

    @AfterTest
    fun close() = driver.close()

    @Test
    fun `each insert gets its own id and rows are deleted by id or all`() = runBlocking {
        repository.insert("http://127.0.0.1/a", "installation-1", null)
        repository.insert("http://127.0.0.1/a", "installation-2", "target-1")
        val sent = repository.fetchAll().first()
        // The same URL inserted twice gives two rows with distinct ids.
        assertEquals(2, sent.map { it.id }.toSet().size)
        // A null target id is stored and read back as null.
        assertEquals(setOf("installation-1" to null, "installation-2" to "target-1"), sent.map { it.installationId to it.targetId }.toSet())

        repository.delete(listOf(sent[0].id))
        // Deleting by a list of ids removes only the listed row. The test does not assume which
        // row fetchAll returns first.
        assertEquals(listOf(sent[1]), repository.fetchAll().first())
        repository.deleteAll()
        assertTrue(repository.fetchAll().first().isEmpty())
    }
}
