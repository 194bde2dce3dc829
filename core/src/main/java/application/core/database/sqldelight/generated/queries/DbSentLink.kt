/*
 * Immutable row recording a URL sent under an installation id, with an optional target id.
 */
package application.core.database.sqldelight.generated.queries

public data class DbSentLink(
  public val id: String,
  public val url: String,
  public val installationId: String,
  public val targetId: String?,
)
