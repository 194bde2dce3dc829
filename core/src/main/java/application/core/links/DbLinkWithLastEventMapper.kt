/*
 * Builds a LinkWithLastEvent from one joined row by handing the six link columns to DbLinksMapper
 * and the four event columns to DbLinkEventsMapper.
 */
package application.core.links

object DbLinkWithLastEventMapper :
    (String, String, String?, String?, String?, Long, String?, String?, String?, String?) -> LinkWithLastEvent {
    override fun invoke(
        id: String,
        url: String,
        title: String?,
        iconUrl: String?,
        contentType: String?,
        isBookmarked: Long,
        eventId: String?,
        eventRecordedAt: String?,
        eventPayloadType: String?,
        eventPayloadJson: String?,
    ): LinkWithLastEvent {
        // The event columns are nullable in the row type, but checkNotNull makes every row require
        // an event: if any of them is null, the mapper throws IllegalStateException.
        return LinkWithLastEvent(
            link = DbLinksMapper.invoke(
                id = id,
                url = url,
                title = title,
                iconUrl = iconUrl,
                contentType = contentType,
                bookmarked = isBookmarked,
            ),
            lastEvent = DbLinkEventsMapper(
                id = checkNotNull(eventId),
                recordedAt = checkNotNull(eventRecordedAt),
                payloadType = checkNotNull(eventPayloadType),
                payloadJson = checkNotNull(eventPayloadJson),
            ),
        )
    }
}
