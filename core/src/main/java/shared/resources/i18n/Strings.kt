package shared.resources.i18n

/**
 * All user-facing strings of the core services, one instance per language.
 */
data class Strings(
    val core: CoreStrings,
)

/**
 * Strings of the core services, grouped by feature.
 */
data class CoreStrings(
    val oidc: OidcStrings,
)

/**
 * Messages that the sign-in service shows.
 */
data class OidcStrings(
    val sessionExpired: String,
)

val EnStrings = Strings(
    core = CoreStrings(
        oidc = OidcStrings(
            sessionExpired = "Your session has expired. Please sign in again.",
        ),
    ),
)

val DeStrings = Strings(
    core = CoreStrings(
        oidc = OidcStrings(
            sessionExpired = "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.",
        ),
    ),
)

/**
 * Translations by language tag, for Lyricist.
 */
val translations: Map<String, Strings> = mapOf(
    "en" to EnStrings,
    "de" to DeStrings,
)
