/*
 * Immutable value pairing an icon's hash string with its raw image bytes.
 */
package application.core.database.sqldelight.generated.queries

public data class DbIcon(
  public val hash: String,
  public val bytes: ByteArray,
)
