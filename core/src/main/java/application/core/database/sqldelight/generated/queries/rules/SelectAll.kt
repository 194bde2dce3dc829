/*
 * Value holder for a rule's fields where none may be null, and each matcher spec pairs a type name
 * with a JSON payload string.
 */
package application.core.database.sqldelight.generated.queries.rules

public data class SelectAll(
  public val id: String,
  public val name: String,
  public val enabled: Long,
  public val urlMatcherSpecType: String,
  public val urlMatcherSpecJson: String,
  public val targetMatcherSpecType: String,
  public val targetMatcherSpecJson: String,
)
