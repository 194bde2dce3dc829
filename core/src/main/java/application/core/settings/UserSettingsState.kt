/*
 * An immutable snapshot of every user setting, built by UserSettingsRepository.loadUserSettings
 * and also used as its table of defaults; only installationName may be null.
 */
package application.core.settings

data class UserSettingsState(
    val installationName: String?,
    val centralBaseUrl: String,
    val onboardingDone: Boolean,
    val tutorialDone: Boolean,
    val generalLocaleLanguageTag: String,
    val generalDebugInfo: Boolean,
    val uiDensity: Float,
    val uiModeSystem: Boolean,
    val uiMode: UiMode,
    val uiDynamicColors: Boolean,
    val mobilePushNotifications: Boolean,
    val desktopDockedToTray: Boolean,
    val desktopMinimizeToTray: Boolean,
    val desktopCloseOnLostFocus: Boolean,
    val desktopStartMinimized: Boolean,
)
