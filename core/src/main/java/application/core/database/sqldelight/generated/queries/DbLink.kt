/*
 * Immutable link row holding an id, a URL, a nullable title, icon URL and content type, and a
 * bookmarked value stored as a Long.
 */
package application.core.database.sqldelight.generated.queries

public data class DbLink(
  public val id: String,
  public val url: String,
  public val title: String?,
  public val iconUrl: String?,
  public val contentType: String?,
  public val bookmarked: Long,
)
