/*
 * Holds the same seven columns as SelectDiscovered, in the same order, as a separate row type.
 */
package application.core.database.sqldelight.generated.queries

public data class SelectEnabledNotSpecType(
    public val id: String,
    public val name: String,
    public val iconHash: String?,
    public val enabled: Long,
    public val discovered: Long,
    public val specType: String,
    public val specJson: String,
)
