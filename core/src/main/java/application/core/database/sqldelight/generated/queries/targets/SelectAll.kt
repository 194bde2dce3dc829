/*
 * Data class over a target's fields that gives value equality and copy across all seven, including
 * the nullable iconHash.
 */
package application.core.database.sqldelight.generated.queries.targets

public data class SelectAll(
  public val id: String,
  public val name: String,
  public val iconHash: String?,
  public val enabled: Long,
  public val discovered: Long,
  public val specType: String,
  public val specJson: String,
)
