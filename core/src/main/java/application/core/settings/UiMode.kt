package application.core.settings

/**
 * The UI's colour mode, stored by name.
 */
enum class UiMode {
    Unknown,
    Light,
    Dark;

    companion object {
        /**
         * Maps a stored name back; any other name gives [Unknown].
         */
        fun fromName(name: String): UiMode = entries.firstOrNull { it.name == name } ?: Unknown
    }
}
