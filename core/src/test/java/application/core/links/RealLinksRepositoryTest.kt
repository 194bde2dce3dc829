/*
 * Exercises RealLinksRepository on an in-memory database. Links are keyed by URL, and every
 * recordLinkEvent adds an event to that URL's link. The tests check how meta info merges, how
 * events are ordered, and how the latest event drives the incoming count, the list order and
 * search results. They also cover updates, the list of links without meta info, and deletes that
 * remove the linked events too. Raw queries through linksQueries confirm event rows are gone after
 * a delete.
 */
package application.core.links

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import application.core.database.openApplicationDatabaseDriver
import application.core.database.sqldelight.generated.ApplicationDatabase
import application.core.links.LinkEventPayload.CopiedToClipboard
import application.core.links.LinkEventPayload.OpenedLocally
import application.core.links.LinkEventPayload.ReceivedFromRemoteInstallation
import application.core.links.LinkEventPayload.ReceivedFromRemoteInstallationWithTarget
import application.core.url.UrlMetaInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RealLinksRepositoryTest {
    private val driver = openApplicationDatabaseDriver(JdbcSqliteDriver.IN_MEMORY)
    private val queries = ApplicationDatabase(driver).linksQueries
    private val repository = RealLinksRepository(driver, queries)

    @AfterTest
    fun close() = driver.close()

    @Test
    fun `recording twice for one url keeps one link with both events and the given meta info`() = runBlocking {
        val url = "http://127.0.0.1/page"
        val first = repository.recordLinkEvent(url, LinkEvent(payload = OpenedLocally), UrlMetaInfo(title = "Page"))
        val second = repository.recordLinkEvent(url, LinkEvent(payload = CopiedToClipboard), UrlMetaInfo(iconUrl = "http://127.0.0.1/icon.png"))

        // The same URL gives the same link id on both calls.
        assertEquals(first.id, second.id)
        val withEvents = repository.fetchWithEvents(first.id).first()
        assertEquals(Link(first.id, url, "Page", "http://127.0.0.1/icon.png", null, false), withEvents.link)
        // Events come newest first: the clipboard event was recorded after the local open.
        assertEquals(listOf(CopiedToClipboard, OpenedLocally), withEvents.events.map { it.payload })
        // The list pairs each link, as returned by the latest call, with its latest event.
        assertEquals(listOf(second to CopiedToClipboard), repository.fetchAllWithLastEvent().first().map { it.link to it.lastEvent.payload })
    }

    @Test
    fun `last events drive the incoming count, the order and search`() = runBlocking {
        val docs = repository.recordLinkEvent("http://127.0.0.1/docs", LinkEvent(payload = ReceivedFromRemoteInstallation), UrlMetaInfo(title = "Manual"))
        val news = repository.recordLinkEvent("http://127.0.0.1/news", LinkEvent(payload = ReceivedFromRemoteInstallationWithTarget("t1", "Browser")))
        // Both received-from-remote payloads, with and without a target, count as incoming.
        assertEquals(2, repository.countIncoming().first())

        repository.recordLinkEvent(docs.url, LinkEvent(payload = OpenedLocally))
        // Only each link's latest event counts. docs' latest event is now OpenedLocally, so the
        // count drops from 2 to 1.
        assertEquals(1, repository.countIncoming().first())
        // Ordered by latest event, newest first; docs was touched last.
        assertEquals(listOf(docs.id, news.id), repository.fetchAllWithLastEvent().first().map { it.link.id })

        // Search ignores case and matches the title, so "MANU" finds "Manual". The result carries
        // docs' latest event.
        val found = repository.search("MANU").first().single()
        assertEquals(docs.id to OpenedLocally, found.link.id to found.lastEvent.payload)
        // news has no title, so this match can only come from the URL.
        assertEquals(listOf(news.id), repository.search("news").first().map { it.link.id })
        assertTrue(repository.search("nothing").first().isEmpty())
    }

    @Test
    fun `update stores meta info and bookmark, delete takes the events along`() = runBlocking {
        val link = repository.recordLinkEvent("http://127.0.0.1/a", LinkEvent(payload = OpenedLocally))
        val other = repository.recordLinkEvent("http://127.0.0.1/b", LinkEvent(payload = OpenedLocally))
        // Both links were recorded without meta info, so both are listed.
        assertEquals(setOf(link.id, other.id), repository.fetchAllWithoutMetaInfo().first().map { it.id }.toSet())

        val updated = link.copy(title = "A", iconUrl = "http://127.0.0.1/a.png", isBookmarked = true)
        repository.update(updated)
        assertEquals(updated, repository.fetchWithEvents(link.id).first().link)
        // Once a title and icon URL are stored, link drops out of this list.
        assertEquals(listOf(other.id), repository.fetchAllWithoutMetaInfo().first().map { it.id })

        repository.delete(link)
        assertEquals(listOf(other.id), repository.fetchAllWithLastEvent().first().map { it.link.id })
        // Deleting the link must also remove its event rows.
        assertTrue(queries.selectEventsByLinkId(link.id, DbLinkEventsMapper).executeAsList().isEmpty())

        repository.deleteAll()
        // deleteAll removes the remaining link's events as well.
        assertTrue(queries.selectEventsByLinkId(other.id, DbLinkEventsMapper).executeAsList().isEmpty())
    }
}
