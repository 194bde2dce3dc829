/*
 * Immutable event row that references a link through linkId and carries a Double sequence, a
 * recordedAt string and a payload kept as a type tag plus JSON text.
 */
package application.core.database.sqldelight.generated.queries

public data class DbLinkEvent(
  public val id: String,
  public val linkId: String,
  public val sequence: Double,
  public val recordedAt: String,
  public val payloadType: String,
  public val payloadJson: String,
)
