/*
 * Converts between stored target rows and LinkTarget values. Reading goes through invoke, which
 * picks a serializer from the specType tag to decode the spec JSON and turns the Long flags into
 * booleans. Writing goes through the insert and update extensions, which get the tag and JSON from
 * encodeSpec and store the flags as 1 or 0. The tag strings here must match those in invoke, or
 * stored rows cannot be read back.
 */
package application.core.targets

import application.core.database.sqldelight.generated.queries.TargetsQueries
import kotlinx.serialization.json.Json

object DbTargetMapper : (String, String, String?, Long, Long, String, String) -> LinkTarget {
    override fun invoke(
        id: String, name: String, iconHash: String?, enabled: Long, discovered: Long,
        specType: String, specJson: String,
    ): LinkTarget {
        // An unknown tag throws IllegalStateException, and JSON that does not fit the chosen
        // serializer makes decodeFromString throw.
        val spec: TargetSpec = when (specType) {
            "desktop" -> Json.decodeFromString(DesktopTargetSpec.serializer(), specJson)
            "android" -> Json.decodeFromString(AndroidTargetSpec.serializer(), specJson)
            "ios" -> Json.decodeFromString(IosTargetSpec.serializer(), specJson)
            "remote" -> Json.decodeFromString(RemoteTargetSpec.serializer(), specJson)
            else -> error("Unknown target spec type '$specType'")
        }
        // Any positive flag value reads as true, so 0 or a negative value gives false.
        return LinkTarget(
            id = id,
            name = name,
            iconHash = iconHash,
            enabled = enabled > 0,
            discovered = discovered > 0,
            spec = spec,
        )
    }


    fun TargetsQueries.insert(target: LinkTarget) {
        val (specType, specJson) = encodeSpec(target.spec)
        insert(
            id = target.id,
            name = target.name,
            iconHash = target.iconHash,
            enabled = if (target.enabled) 1L else 0L,
            discovered = if (target.discovered) 1L else 0L,
            specType = specType,
            specJson = specJson,
        )
    }

    /**
     * The id is only the row key, so every other column is overwritten.
     */
    fun TargetsQueries.update(target: LinkTarget) {
        val (specType, specJson) = encodeSpec(target.spec)
        update(
            name = target.name,
            iconHash = target.iconHash,
            enabled = if (target.enabled) 1L else 0L,
            discovered = if (target.discovered) 1L else 0L,
            specType = specType,
            specJson = specJson,
            id = target.id,
        )
    }

    /**
     * This when has no else branch, so a new spec type needs a case here and a matching tag in
     * invoke.
     */
    private fun encodeSpec(spec: TargetSpec): Pair<String, String> = when (spec) {
        is DesktopTargetSpec -> "desktop" to Json.encodeToString(DesktopTargetSpec.serializer(), spec)
        is AndroidTargetSpec -> "android" to Json.encodeToString(AndroidTargetSpec.serializer(), spec)
        is IosTargetSpec -> "ios" to Json.encodeToString(IosTargetSpec.serializer(), spec)
        is RemoteTargetSpec -> "remote" to Json.encodeToString(RemoteTargetSpec.serializer(), spec)
    }
}
