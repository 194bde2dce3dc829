/*
 * Immutable seven-field record where only iconHash is nullable, and enabled and discovered are
 * Long values rather than Booleans.
 */
package application.core.database.sqldelight.generated.queries.targets

public data class Search(
  public val id: String,
  public val name: String,
  public val iconHash: String?,
  public val enabled: Long,
  public val discovered: Long,
  public val specType: String,
  public val specJson: String,
)
