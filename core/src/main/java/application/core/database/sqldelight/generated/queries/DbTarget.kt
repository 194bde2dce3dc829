/*
 * Immutable target row with a Double position, a name, an optional icon hash, Long enabled and
 * discovered values, and a spec stored as a type string plus JSON.
 */
package application.core.database.sqldelight.generated.queries

public data class DbTarget(
  public val id: String,
  public val position: Double,
  public val name: String,
  public val iconHash: String?,
  public val enabled: Long,
  public val discovered: Long,
  public val specType: String,
  public val specJson: String,
)
