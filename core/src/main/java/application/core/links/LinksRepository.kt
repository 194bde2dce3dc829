package application.core.links

import application.core.url.UrlMetaInfo

import kotlinx.coroutines.flow.Flow

/**
 * Reads return a Flow, so results arrive only once the caller collects it.
 */
interface LinksRepository {
    suspend fun fetchAllWithoutMetaInfo(): Flow<List<Link>>

    /**
     * The most-recent event for each link.
     */
    suspend fun fetchAllWithLastEvent(): Flow<List<LinkWithLastEvent>>

    suspend fun countIncoming(): Flow<Long>

    suspend fun fetchWithEvents(id: String): Flow<LinkWithEvents>

    suspend fun search(query: String): Flow<List<LinkWithLastEvent>>

    /**
     * Append an event to the chain of the link with [url] and return the link.
     * [urlInfo] is optional and defaults to `null`.
     */
    suspend fun recordLinkEvent(
        url: String,
        event: LinkEvent,
        urlInfo: UrlMetaInfo? = null,
    ): Link

    /**
     * update and delete take the whole Link, not just its id.
     */
    suspend fun update(link: Link)

    suspend fun delete(link: Link)

    suspend fun deleteAll()
}
