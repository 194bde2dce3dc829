/*
 * Holds a link with an optional title, icon URL and content type plus a bookmark flag, and
 * implements JvmSerializable.
 */
package application.core.links

import application.core.util.JvmSerializable

data class Link(
    val id: String,
    val url: String,
    val title: String?,
    val iconUrl: String?,
    val contentType: String?,
    val isBookmarked: Boolean,
) : JvmSerializable
