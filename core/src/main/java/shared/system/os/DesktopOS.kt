package shared.system.os

/**
 * The desktop operating systems the app runs on.
 */
enum class DesktopOS {
    Linux,
    Mac,
    Windows;

    val isWindows: Boolean get() = this == Windows

    fun isNotWindows(): Boolean = !isWindows
}

/**
 * The running OS, read from the JVM's `os.name`; anything not Windows or Mac counts as Linux.
 */
val currentDesktopOS: DesktopOS = System.getProperty("os.name").orEmpty().lowercase().let { osName ->
    when {
        osName.startsWith("windows") -> DesktopOS.Windows
        osName.startsWith("mac") -> DesktopOS.Mac
        else -> DesktopOS.Linux
    }
}
