/*
 * Stores each user preference in a key-value Settings store under a fixed string key, and falls
 * back to the matching field of userSettingsDefaults when a key is absent. Five values (server
 * URL, onboarding, tutorial, locale and UI density) are also kept in MutableStateFlows, which are
 * seeded from storage when the object is built. Their setters write storage first and then push
 * the new value so that observers can react. The other values are only written to storage and are
 * read back when loadUserSettings builds a full snapshot. Because the class also delegates the
 * whole Settings interface, writes made directly through that interface bypass the flows.
 */
package application.core.settings

import central.client.ServerInfo
import com.russhwolf.settings.Settings
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce

/** Provides access to the user's settings. */
class UserSettingsRepository(settings: Settings, defaultLocaleLanguageTag: String) : Settings by settings {

    /**
     * This must stay declared above the flow fields. Kotlin runs property initializers in
     * declaration order, and each flow's run block reads these defaults, so moving this lower
     * would make those blocks read it before it is set.
     */
    val userSettingsDefaults = UserSettingsState(
        installationName = null,
        centralBaseUrl = "https://server.example/",
        generalLocaleLanguageTag = defaultLocaleLanguageTag,
        generalDebugInfo = false,
        onboardingDone = false,
        tutorialDone = false,
        uiDensity = 1f,
        uiModeSystem = true,
        uiMode = UiMode.Unknown,
        uiDynamicColors = false,
        mobilePushNotifications = true,
        desktopDockedToTray = true,
        desktopMinimizeToTray = true,
        desktopCloseOnLostFocus = false,
        desktopStartMinimized = false,
    )

    // region - App
    fun setInstallationName(value: String?) {
        // A null name removes the key rather than storing a marker, so loadUserSettings falls back
        // to the default, which is also null.
        if (value == null) {
            remove(KEY_INSTALLATION_NAME)
        } else {
            putString(KEY_INSTALLATION_NAME, value)
        }
    }
    // endregion

    // region - Central
    private val mutableServerInfoFlow: MutableStateFlow<ServerInfo> = run {
        // Storage is read only once, here; later changes arrive through setCentralBaseUrl, which
        // keeps this flow and storage in step.
        val url = getStringOrNull(KEY_CENTRAL_BASE_URL) ?: userSettingsDefaults.centralBaseUrl
        MutableStateFlow(
            value = ServerInfo(
                url = url,
            ),
        )
    }
    /**
     * A URL is emitted only after it has stayed unchanged for one second, so a burst of
     * setCentralBaseUrl calls reaches collectors as just its last value.
     */
    val serverInfoFlow: Flow<ServerInfo> = mutableServerInfoFlow.debounce(1.toDuration(DurationUnit.SECONDS))

    fun setCentralBaseUrl(value: String) {
        putString(KEY_CENTRAL_BASE_URL, value)
        // This runs after the storage write, so a collector that reads the store on emission
        // already finds the new URL; copy keeps the other fields of the current ServerInfo.
        mutableServerInfoFlow.value = mutableServerInfoFlow.value.copy(url = value)
    }
    // endregion

    // region - Onboarding
    private val mutableOnBoardingDoneFlow: MutableStateFlow<Boolean> = run {
        val done = getBooleanOrNull(KEY_ONBOARDING_DONE) ?: userSettingsDefaults.onboardingDone
        MutableStateFlow(value = done)
    }
    val onBoardingDoneFlow: Flow<Boolean> = mutableOnBoardingDoneFlow

    /**
     * The getter reads the in-memory flow rather than storage, so it reflects only the value
     * loaded at construction or set through this setter.
     */
    var onboardingDone: Boolean
        get() = mutableOnBoardingDoneFlow.value
        set(value) {
            putBoolean(KEY_ONBOARDING_DONE, value)
            mutableOnBoardingDoneFlow.value = value
        }
    // endregion

    // region - Tutorial
    private val mutableTutorialDoneFlow: MutableStateFlow<Boolean> = run {
        val done = getBooleanOrNull(KEY_TUTORIAL_DONE) ?: userSettingsDefaults.tutorialDone
        MutableStateFlow(value = done)
    }
    val tutorialDoneFlow: Flow<Boolean> = mutableTutorialDoneFlow

    fun setTutorialDone(value: Boolean) {
        putBoolean(KEY_TUTORIAL_DONE, value)
        mutableTutorialDoneFlow.value = value
    }
    // endregion

    // region - General
    private val mutableLocaleLanguageTagFlow: MutableStateFlow<String> = run {
        // With nothing stored, the locale is the defaultLocaleLanguageTag passed to the
        // constructor.
        val locale = getStringOrNull(KEY_GENERAL_LOCALE_LANGUAGETAG) ?: userSettingsDefaults.generalLocaleLanguageTag
        MutableStateFlow(value = locale)
    }
    val localeLanguageTagFlow: Flow<String> = mutableLocaleLanguageTagFlow

    var generalLocaleLanguageTag: String
        get() = mutableLocaleLanguageTagFlow.value
        set(value) {
            putString(KEY_GENERAL_LOCALE_LANGUAGETAG, value)
            mutableLocaleLanguageTagFlow.value = value
        }

    /**
     * Stored under KEY_GENERAL_DEBUG_INFO, which loadUserSettings reads into generalDebugInfo.
     */
    fun setGeneralDebugInfo(value: Boolean) {
        // This writes storage only; no flow is notified of the change.
        putBoolean(KEY_GENERAL_DEBUG_INFO, value)
    }
    // endregion

    // region - UI
    private val mutableUiDensityFlow: MutableStateFlow<Float> = run {
        // The density defaults to 1f when none is stored; setUiDensity stores any Float as given,
        // without range checks.
        val density = getFloatOrNull(KEY_UI_DENSITY) ?: userSettingsDefaults.uiDensity
        MutableStateFlow(value = density)
    }
    val uiDensityFlow: Flow<Float> = mutableUiDensityFlow

    fun setUiDensity(value: Float) {
        putFloat(KEY_UI_DENSITY, value)
        mutableUiDensityFlow.value = value
    }

    /**
     * This setter and the other UI, mobile and desktop setters below write storage only, with no
     * flow, so callers see the change only by calling loadUserSettings again.
     */
    fun setUiModeSystem(value: Boolean) {
        putBoolean(KEY_UI_MODE_SYSTEM, value)
    }

    fun setUiMode(value: UiMode) {
        // The mode is stored by its enum name and turned back with UiMode.fromName, so renaming an
        // enum constant changes how earlier stored values are read.
        putString(KEY_UI_MODE, value.name)
    }

    fun setUiDynamicColors(value: Boolean) {
        putBoolean(KEY_UI_DYNAMIC_COLORS, value)
    }
    // endregion

    // region - Mobile
    fun setMobilePushNotifications(value: Boolean) {
        putBoolean(KEY_MOBILE_PUSH_NOTIFICATIONS, value)
    }
    // endregion

    // region - Desktop

    // region - Windows - Main
    fun setDesktopDockedToTray(value: Boolean) {
        putBoolean(KEY_DESKTOP_WINDOWS_MAIN_DOCKED_TOGGLE, value)
    }
    fun setDesktopMinimizeToTray(value: Boolean) {
        putBoolean(KEY_DESKTOP_WINDOWS_MAIN_MINIMIZE_TO_TRAY, value)
    }
    fun setDesktopCloseOnLostFocus(value: Boolean) {
        putBoolean(KEY_DESKTOP_WINDOWS_MAIN_CLOSE_ON_LOST_FOCUS, value)
    }
    /**
     * The getter reads storage on each access instead of caching, and gives the default false when
     * the key is missing.
     */
    var desktopStartMinimized: Boolean
        get() = getBooleanOrNull(KEY_DESKTOP_WINDOWS_MAIN_START_MINIMIZED) ?: userSettingsDefaults.desktopStartMinimized
        set(value) {
            putBoolean(KEY_DESKTOP_WINDOWS_MAIN_START_MINIMIZED, value)
        }
    // endregion

    // endregion

    fun loadUserSettings() = UserSettingsState(
        installationName = getStringOrNull(KEY_INSTALLATION_NAME) ?: userSettingsDefaults.installationName,
        centralBaseUrl = mutableServerInfoFlow.value.url,
        onboardingDone = onboardingDone,
        tutorialDone = mutableTutorialDoneFlow.value,
        generalLocaleLanguageTag = generalLocaleLanguageTag,
        generalDebugInfo = getBooleanOrNull(KEY_GENERAL_DEBUG_INFO) ?: userSettingsDefaults.generalDebugInfo,
        uiDensity = mutableUiDensityFlow.value,
        uiModeSystem = getBooleanOrNull(KEY_UI_MODE_SYSTEM) ?: userSettingsDefaults.uiModeSystem,
        uiMode = UiMode.fromName(name = getStringOrNull(KEY_UI_MODE) ?: userSettingsDefaults.uiMode.name),
        uiDynamicColors = getBooleanOrNull(KEY_UI_DYNAMIC_COLORS) ?: userSettingsDefaults.uiDynamicColors,
        mobilePushNotifications = getBooleanOrNull(KEY_MOBILE_PUSH_NOTIFICATIONS) ?: userSettingsDefaults.mobilePushNotifications,
        desktopDockedToTray = getBooleanOrNull(KEY_DESKTOP_WINDOWS_MAIN_DOCKED_TOGGLE) ?: userSettingsDefaults.desktopDockedToTray,
        desktopMinimizeToTray = getBooleanOrNull(KEY_DESKTOP_WINDOWS_MAIN_MINIMIZE_TO_TRAY) ?: userSettingsDefaults.desktopMinimizeToTray,
        desktopCloseOnLostFocus = getBooleanOrNull(KEY_DESKTOP_WINDOWS_MAIN_CLOSE_ON_LOST_FOCUS) ?: userSettingsDefaults.desktopCloseOnLostFocus,
        desktopStartMinimized = desktopStartMinimized,
    )

    /**
     * These key strings identify each setting in storage: changing one leaves values saved under
     * the old string unread, so those settings revert to their defaults.
     */
    private companion object {

        // region - App
        const val KEY_INSTALLATION_NAME = "installation.name"

        const val KEY_CENTRAL_BASE_URL = "central.baseUrl"

        const val KEY_ONBOARDING_DONE = "onboarding.done"

        const val KEY_TUTORIAL_DONE = "tutorial.done"

        // endregion

        // region - General
        const val KEY_GENERAL_LOCALE_LANGUAGETAG = "general.locale.language-tag"

        const val KEY_GENERAL_DEBUG_INFO = "general.stored-info"
        // endregion

        // region - User Interface
        const val KEY_UI_DENSITY = "ui.density"

        const val KEY_UI_MODE_SYSTEM = "ui.system-mode"
        const val KEY_UI_MODE = "ui.mode"
        const val KEY_UI_DYNAMIC_COLORS = "ui.dynamic-colors"
        // endregion

        // region - Mobile
        const val KEY_MOBILE_PUSH_NOTIFICATIONS = "mobile.push-notifications"
        // endregion

        // region - Desktop
        const val KEY_DESKTOP_WINDOWS_MAIN_DOCKED_TOGGLE = "desktop.windows.main.docked.toggle"
        const val KEY_DESKTOP_WINDOWS_MAIN_MINIMIZE_TO_TRAY = "desktop.windows.main.minimize-to-tray"
        const val KEY_DESKTOP_WINDOWS_MAIN_CLOSE_ON_LOST_FOCUS = "desktop.windows.main.close-on-lost-focus"
        const val KEY_DESKTOP_WINDOWS_MAIN_START_MINIMIZED = "desktop.windows.main.start-minimized"
        // endregion

    }

}
