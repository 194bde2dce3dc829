/*
 * Maps a link row to Link, turning the stored integer bookmark flag into a Boolean.
 */
package application.core.links

object DbLinksMapper :
    (String, String, String?, String?, String?, Long) -> Link {
    override fun invoke(
        id: String,
        url: String,
        title: String?,
        iconUrl: String?,
        contentType: String?,
        bookmarked: Long,
    ): Link {
        // Any positive flag counts as bookmarked, so 1 gives true and 0 gives false.
        return Link(
            id = id,
            url = url,
            title = title,
            iconUrl = iconUrl,
            contentType = contentType,
            isBookmarked = bookmarked > 0,
        )
    }
}
