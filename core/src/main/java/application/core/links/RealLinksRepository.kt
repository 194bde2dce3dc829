package application.core.links

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.db.SqlDriver
import application.core.database.DbDispatchers
import application.core.database.sqldelight.generated.queries.LinksQueries
import application.core.url.UrlMetaInfo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import shared.data.generateIdentity

/**
 * [LinksRepository] on the links tables. Reads are flows that query again whenever the tables
 * they read change; writes run one at a time on [writeDispatcher].
 */
class RealLinksRepository(
    private val sqlDriver: SqlDriver,
    private val queries: LinksQueries,
    private val readDispatcher: CoroutineDispatcher = DbDispatchers.READ,
    private val writeDispatcher: CoroutineDispatcher = DbDispatchers.WRITE
) : LinksRepository {

    override suspend fun fetchAllWithoutMetaInfo(): Flow<List<Link>> = withContext(readDispatcher) {
        queries.selectAllWithoutMetaInfo(DbLinksMapper).asFlow().mapToList(readDispatcher)
    }

    override suspend fun fetchAllWithLastEvent(): Flow<List<LinkWithLastEvent>> = withContext(readDispatcher) {
        // Links without any event are left out by the query, so the mapper always gets an event.
        queries.selectAllWithLastEvent(DbLinkWithLastEventMapper).asFlow().mapToList(readDispatcher)
    }

    override suspend fun countIncoming(): Flow<Long> = withContext(readDispatcher) {
        queries.countByLastEventPayloadTypes(DbLinkEventsMapper.RECEIVED_FROM_REMOTE_PAYLOAD_TYPES)
            .asFlow()
            .mapToOne(readDispatcher)
    }

    /**
     * Emits nothing while no link has [id], so a deleted link ends the updates instead of failing.
     */
    override suspend fun fetchWithEvents(id: String): Flow<LinkWithEvents> = withContext(readDispatcher) {
        val link = queries.select(id, DbLinksMapper).asFlow().mapToOneOrNull(readDispatcher)
        val events = queries.selectEventsByLinkId(id, DbLinkEventsMapper).asFlow().mapToList(readDispatcher)
        combine(link, events) { found, linkEvents ->
            found?.let { LinkWithEvents(link = it, events = linkEvents) }
        }.filterNotNull()
    }

    override suspend fun search(query: String): Flow<List<LinkWithLastEvent>> = withContext(readDispatcher) {
        // The search query returns link columns only; its first event row, newest first, is the
        // last event. A link deleted between the two reads is skipped.
        queries.search("%$query%", DbLinksMapper).asFlow().map { found ->
            found.executeAsList().mapNotNull { link ->
                queries.selectEventsByLinkId(link.id, DbLinkEventsMapper).executeAsList().firstOrNull()
                    ?.let { LinkWithLastEvent(link = link, lastEvent = it) }
            }
        }.flowOn(readDispatcher)
    }

    override suspend fun recordLinkEvent(
        url: String,
        event: LinkEvent,
        urlInfo: UrlMetaInfo?,
    ): Link = withContext(writeDispatcher) {
        // Lookup, insert or update, and the event share one transaction, so two calls for one
        // URL cannot both insert it.
        queries.transactionWithResult {
            val stored = queries.selectByUrl(url, DbLinksMapper).executeAsOneOrNull()
            val link = if (stored == null) {
                Link(
                    id = generateIdentity(),
                    url = url,
                    title = urlInfo?.title,
                    iconUrl = urlInfo?.iconUrl,
                    contentType = urlInfo?.contentType,
                    isBookmarked = false,
                ).also {
                    queries.insert(
                        id = it.id,
                        url = it.url,
                        title = it.title,
                        iconUrl = it.iconUrl,
                        contentType = it.contentType,
                    )
                }
            } else if (urlInfo != null) {
                // Values missing from urlInfo keep what is stored.
                stored.copy(
                    title = urlInfo.title ?: stored.title,
                    iconUrl = urlInfo.iconUrl ?: stored.iconUrl,
                    contentType = urlInfo.contentType ?: stored.contentType,
                ).also { write(it) }
            } else {
                stored
            }
            queries.insertEvent(link, event)
            link
        }
    }

    override suspend fun update(link: Link) = withContext(writeDispatcher) {
        write(link)
    }

    override suspend fun delete(link: Link) = withContext(writeDispatcher) {
        // The link's events go with it through the foreign key's ON DELETE CASCADE.
        queries.delete(link.id)
    }

    override suspend fun deleteAll() = withContext(writeDispatcher) {
        queries.deleteAll()
    }

    private fun write(link: Link) {
        queries.update(
            url = link.url,
            title = link.title,
            iconUrl = link.iconUrl,
            contentType = link.contentType,
            bookmarked = if (link.isBookmarked) 1L else 0L,
            id = link.id,
        )
    }
}
