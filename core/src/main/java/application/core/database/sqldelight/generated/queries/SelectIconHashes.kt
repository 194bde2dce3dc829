/*
 * Wraps a single iconHash column, which may be null in any row.
 */
package application.core.database.sqldelight.generated.queries

public data class SelectIconHashes(
    public val iconHash: String?,
)
