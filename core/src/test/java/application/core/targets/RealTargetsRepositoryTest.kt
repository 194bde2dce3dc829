/*
 * Exercises the link target repository over an in-memory SQLite database. It covers merging a
 * fresh discovery result into the stored targets, manual reordering, the split between local and
 * remote targets, and search. Rediscovery matches targets by executable path, not by name, as the
 * B2 case shows. User edits such as disabling a target or clearing its discovered flag survive the
 * merge.
 */
package application.core.targets

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import application.core.database.openApplicationDatabaseDriver
import application.core.database.sqldelight.generated.ApplicationDatabase
import central.shared.dto.InstallationDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RealTargetsRepositoryTest {
    private val driver = openApplicationDatabaseDriver(JdbcSqliteDriver.IN_MEMORY)
    private val repository = RealTargetsRepository(driver, ApplicationDatabase(driver).targetsQueries)

    @AfterTest
    fun close() = driver.close()

    /**
     * The path defaults to one under /usr/bin named after the target, so two targets given the
     * same path count as the same program.
     */
    private fun local(name: String, path: String = "/usr/bin/$name") =
        LinkTarget(name = name, spec = DesktopTargetSpec(executablePath = path))

    /**
     * Every remote target is built with the same installation and target id, so successive remote
     * lists describe the same entry.
     */
    private fun remote(name: String) =
        LinkTarget(name = name, spec = RemoteTargetSpec(InstallationDto("installation-1", "Laptop"), "target-1"))

    private suspend fun names() = repository.fetchAll().first().map { it.name }

    @Test
    fun `updateDiscovered keeps matched rows, drops vanished ones and leaves the rest alone`() = runBlocking<Unit> {
        // The destructuring relies on fetchAll returning rows in insertion order.
        repository.updateDiscovered(listOf(local("a"), local("b"), local("c")))
        val (a, b, c) = repository.fetchAll().first()
        assertTrue(listOf(a, b, c).all { it.discovered && it.enabled })
        // b is disabled and c is marked as not discovered before the second discovery run.
        repository.update(b.copy(enabled = false))
        repository.update(c.copy(discovered = false))

        // In the second run B2 has b's path, so it matches b; a and c are absent, and d is new.
        repository.updateDiscovered(listOf(local("B2", path = "/usr/bin/b").copy(iconHash = "h"), local("d")))
        val stored = repository.fetchAll().first()
        // b keeps its id, position and disabled flag while taking the new name and icon hash. c,
        // no longer flagged discovered, stays untouched although it is missing from this run, and
        // a is removed.
        assertEquals(listOf(b.copy(name = "B2", iconHash = "h", enabled = false), c.copy(discovered = false)), stored.take(2))
        assertEquals("d", stored[2].name)
        assertTrue(stored[2].discovered && stored.size == 3 && !repository.exists(a.id))
        // Discovery updates accept only desktop specs; a remote spec is rejected with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { repository.updateDiscovered(listOf(remote("r"))) }
    }

    @Test
    fun `reorder moves by position, remotes are kept apart from local targets`() = runBlocking {
        repository.updateDiscovered(listOf(local("a"), local("b"), local("c")))
        val (a, b, c) = repository.fetchAll().first()
        // reorder(a, b) moves a to b's position, so a, b, c becomes b, a, c; moving c to b's
        // position then gives c, b, a.
        repository.reorder(a, b)
        assertEquals(listOf("b", "a", "c"), names())
        repository.reorder(c, b)
        assertEquals(listOf("c", "b", "a"), names())

        repository.update(a.copy(enabled = false))
        // The remote target is appended after the local ones.
        repository.updateRemotes(listOf(remote("Phone")))
        val phone = repository.fetchAll().first().last()
        // fetchLocalEnabled leaves out the disabled a and the remote Phone and keeps the current
        // order.
        assertEquals(listOf("c", "b"), repository.fetchLocalEnabled().first().map { it.name })
        // Search ignores case: PHON finds Phone.
        assertEquals(listOf("Phone"), repository.search("PHON").first().map { it.name })

        // An empty discovery removes every discovered local target. The new remote list, built
        // with the same ids, renames Phone in place and keeps its id.
        repository.updateDiscovered(emptyList())
        repository.updateRemotes(listOf(remote("Tablet")))
        assertEquals(listOf(phone.copy(name = "Tablet")), repository.fetchAll().first())
        repository.deleteAllRemote()
        assertFalse(repository.exists(phone.id))
    }
}
