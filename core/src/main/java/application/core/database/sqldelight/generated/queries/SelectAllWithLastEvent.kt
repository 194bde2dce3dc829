/*
 * Holds one query result row as an immutable value: an item's fields plus four nullable fields for
 * its last event.
 */
package application.core.database.sqldelight.generated.queries

/**
 * As a data class, equals, hashCode and copy cover all ten properties, so two rows compare by
 * value.
 */
public data class SelectAllWithLastEvent(
  public val id: String,
  public val url: String,
  public val title: String?,
  public val iconUrl: String?,
  public val contentType: String?,
  public val bookmarked: Long,
  public val lastEventId: String?,
  public val lastEventRecordedAt: String?,
  public val lastEventPayloadType: String?,
  public val lastEventPayloadJson: String?,
)
