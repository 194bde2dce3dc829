/*
 * Carries one rule's id, name, Long enabled value, and URL and target matcher specs, each split
 * into a type string and JSON text.
 */
package application.core.database.sqldelight.generated.queries.rules

public data class Select(
  public val id: String,
  public val name: String,
  public val enabled: Long,
  public val urlMatcherSpecType: String,
  public val urlMatcherSpecJson: String,
  public val targetMatcherSpecType: String,
  public val targetMatcherSpecJson: String,
)
