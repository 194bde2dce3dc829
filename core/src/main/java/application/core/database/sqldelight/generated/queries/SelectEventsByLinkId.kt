/*
 * One event row: id, recordedAt as a string, and payloadType with its payloadJson text.
 */
package application.core.database.sqldelight.generated.queries

public data class SelectEventsByLinkId(
    public val id: String,
    public val recordedAt: String,
    public val payloadType: String,
    public val payloadJson: String,
)
