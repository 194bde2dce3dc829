/*
 * One query row with id, name, a nullable iconHash, Long enabled and discovered values, and
 * specType with its specJson text.
 */
package application.core.database.sqldelight.generated.queries

public data class SelectDiscovered(
    public val id: String,
    public val name: String,
    public val iconHash: String?,
    public val enabled: Long,
    public val discovered: Long,
    public val specType: String,
    public val specJson: String,
)
