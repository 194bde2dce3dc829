/*
 * Holds one target's id, name, optional iconHash, Long enabled and discovered values, and a spec
 * stored as type plus JSON text.
 */
package application.core.database.sqldelight.generated.queries.targets

public data class Select(
  public val id: String,
  public val name: String,
  public val iconHash: String?,
  public val enabled: Long,
  public val discovered: Long,
  public val specType: String,
  public val specJson: String,
)
