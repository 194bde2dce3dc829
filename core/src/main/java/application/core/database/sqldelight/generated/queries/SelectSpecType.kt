/*
 * Another row type with the same seven columns as SelectDiscovered and SelectEnabledNotSpecType.
 */
package application.core.database.sqldelight.generated.queries

public data class SelectSpecType(
    public val id: String,
    public val name: String,
    public val iconHash: String?,
    public val enabled: Long,
    public val discovered: Long,
    public val specType: String,
    public val specJson: String,
)
