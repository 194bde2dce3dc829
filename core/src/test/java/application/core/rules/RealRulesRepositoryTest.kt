/*
 * Exercises the rules repository over an in-memory SQLite database opened through the
 * application's own driver setup. One test walks a rule's whole life: saving single and batched
 * rules, reading back both matcher kinds, searching regardless of case, reordering, updating and
 * deleting. JUnit builds a new instance for each test, so each test gets its own driver, which is
 * closed afterwards.
 */
package application.core.rules

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import application.core.database.openApplicationDatabaseDriver
import application.core.database.sqldelight.generated.ApplicationDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RealRulesRepositoryTest {
    private val driver = openApplicationDatabaseDriver(JdbcSqliteDriver.IN_MEMORY)
    private val repository = RealRulesRepository(driver, ApplicationDatabase(driver).rulesQueries)

    @AfterTest
    fun close() = driver.close()

    /**
     * Builds a rule whose only URL keyword is the given word and whose only target keyword is
     * firefox.
     */
    private fun keywords(name: String, url: String) = Rule(
        name = name,
        urlMatcherSpec = RuleUrlMatcherSpec.KeywordsSpec(listOf(url)),
        targetMatcherSpec = RuleTargetMatcherSpec.KeywordsSpec(listOf("firefox")),
    )

    @Test
    fun `rules round-trip both spec kinds and keep their order until reordered`() = runBlocking {
        val work = keywords("Work", "intranet")
        val video = Rule(
            name = "Video",
            enabled = false,
            urlMatcherSpec = RuleUrlMatcherSpec.RegexSpec(Regex("https?://video\\..*")),
            targetMatcherSpec = RuleTargetMatcherSpec.RegexSpec(Regex("Chrom(e|ium)")),
        )
        val mail = keywords("Mail", "webmail")
        repository.save(work)
        // The batch is saved after work, and fetchAll is expected in insertion order: work, video,
        // mail.
        repository.save(listOf(video, mail))

        assertEquals(listOf(work.id, video.id, mail.id), repository.fetchAll().first().map { it.id })
        // Whole-value equality, so every field of a keywords rule must survive the round trip.
        assertEquals(work, repository.fetch(work.id).first())
        val storedVideo = repository.fetch(video.id).first()!!
        assertFalse(storedVideo.enabled)
        // The regex rule comes back as a working matcher; its target pattern is compared as text
        // because Regex has no value equality.
        assertTrue(storedVideo.urlMatcherSpec.matchesUrl("http://video.localhost/x"))
        assertEquals("Chrom(e|ium)", (storedVideo.targetMatcherSpec as RuleTargetMatcherSpec.RegexSpec).regex.pattern)

        // INTRA finds work through its lowercase keyword, and vid finds only the Video rule.
        assertEquals(listOf(work.id), repository.search("INTRA").first().map { it.id })
        assertEquals(listOf(video.id), repository.search("vid").first().map { it.id })

        // reorder(mail, work) puts mail where work stood and shifts the rest down: work, video,
        // mail becomes mail, work, video, which reads as Mail, Office, Video after the rename.
        repository.reorder(mail, work)
        repository.update(work.copy(name = "Office"))
        assertEquals(listOf("Mail", "Office", "Video"), repository.fetchAll().first().map { it.name })

        // Fetching a deleted id emits null rather than failing.
        repository.delete(video)
        assertNull(repository.fetch(video.id).first())
        repository.deleteAll()
        assertTrue(repository.fetchAll().first().isEmpty())
    }
}
