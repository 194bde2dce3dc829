/*
 * Immutable seven-field record whose equals, hashCode and copy span every field, with both matcher
 * specs stored as a type string plus JSON text.
 */
package application.core.database.sqldelight.generated.queries.rules

public data class Search(
  public val id: String,
  public val name: String,
  public val enabled: Long,
  public val urlMatcherSpecType: String,
  public val urlMatcherSpecJson: String,
  public val targetMatcherSpecType: String,
  public val targetMatcherSpecJson: String,
)
