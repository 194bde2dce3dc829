/*
 * Immutable rule row with a Double position, a name and a Long enabled value; its URL matcher and
 * target matcher are each stored as a type string paired with JSON text.
 */
package application.core.database.sqldelight.generated.queries

public data class DbRule(
  public val id: String,
  public val position: Double,
  public val name: String,
  public val enabled: Long,
  public val urlMatcherSpecType: String,
  public val urlMatcherSpecJson: String,
  public val targetMatcherSpecType: String,
  public val targetMatcherSpecJson: String,
)
