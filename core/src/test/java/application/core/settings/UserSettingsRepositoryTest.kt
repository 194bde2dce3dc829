/*
 * Checks the user settings repository over a Properties-backed store. Values written through its
 * setters and properties read back the same from a second repository over that store, and each
 * setter publishes on its flow. The server info flow waits for the URL to settle for a second, and
 * missing or unknown stored values fall back to defaults. The second constructor argument is the
 * default locale tag, as the fr test shows.
 */
package application.core.settings

import com.russhwolf.settings.PropertiesSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest

/**
 * Drives [UserSettingsRepository] over an in-memory store. `MapSettings` lives in the
 * multiplatform-settings-test artifact, which is not on the classpath, so the JVM artifact's
 * [PropertiesSettings] over a fresh `Properties` plays the same role.
 */
class UserSettingsRepositoryTest {
    /**
     * There is one store per test instance, and every repository built on it sees what earlier
     * ones wrote.
     */
    private val store = PropertiesSettings(java.util.Properties())

    @Test
    fun valuesPersistToANewRepositoryOverTheSameStore() = runTest {
        // The state expected after the writes below; each field is set through the repository,
        // never directly in the store.
        val written = UserSettingsState(
            installationName = "Desk", centralBaseUrl = "https://central.test/", onboardingDone = true,
            tutorialDone = true, generalLocaleLanguageTag = "de", generalDebugInfo = true, uiDensity = 1.5f,
            uiModeSystem = false, uiMode = UiMode.Dark, uiDynamicColors = true, mobilePushNotifications = false,
            desktopDockedToTray = false, desktopMinimizeToTray = false, desktopCloseOnLostFocus = true,
            desktopStartMinimized = true,
        )
        // Some values are set by property assignment and the rest by setter methods; both paths
        // must reach the store for the later comparison to pass.
        UserSettingsRepository(store, "en").apply {
            setInstallationName(written.installationName)
            setCentralBaseUrl(written.centralBaseUrl)
            onboardingDone = true
            setTutorialDone(true)
            generalLocaleLanguageTag = "de"
            setGeneralDebugInfo(true)
            setUiDensity(1.5f)
            setUiModeSystem(false)
            setUiMode(UiMode.Dark)
            setUiDynamicColors(true)
            setMobilePushNotifications(false)
            setDesktopDockedToTray(false)
            setDesktopMinimizeToTray(false)
            setDesktopCloseOnLostFocus(true)
            desktopStartMinimized = true
            assertEquals(written, loadUserSettings())
        }
        // A second repository knows only the store, so an equal state proves the first one
        // persisted every field.
        val reopened = UserSettingsRepository(store, "en")
        assertEquals(written, reopened.loadUserSettings())
        // The flows of the new repository are seeded from the store.
        assertEquals("de", reopened.localeLanguageTagFlow.first())
        assertEquals(true, reopened.onBoardingDoneFlow.first())

        // A null installation name removes the key, so it reads back as the (null) default.
        reopened.setInstallationName(null)
        // A fresh repository again, so the null is read from the store.
        assertNull(UserSettingsRepository(store, "en").loadUserSettings().installationName)
    }

    @Test
    fun settersPublishOnTheirFlows() = runTest {
        val repo = UserSettingsRepository(store, "en")
        repo.generalLocaleLanguageTag = "de"
        repo.onboardingDone = true
        repo.setTutorialDone(true)
        repo.setUiDensity(0.75f)
        // first() returns at once, so each flow already holds the value just set.
        assertEquals("de", repo.localeLanguageTagFlow.first())
        assertEquals(true, repo.onBoardingDoneFlow.first())
        assertEquals(true, repo.tutorialDoneFlow.first())
        assertEquals(0.75f, repo.uiDensityFlow.first())
    }

    @Test
    fun serverInfoFlowIsDebouncedForOneSecond() = runTest {
        val repo = UserSettingsRepository(store, "en")
        val urls = mutableListOf<String>()
        // Collects on an unconfined dispatcher tied to the test clock, so each emission lands in
        // urls as soon as virtual time reaches it; backgroundScope cancels the collector when the
        // test ends.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { repo.serverInfoFlow.collect { urls += it.url } }
        // advanceTimeBy leaves tasks due exactly at the end time unrun, so 1001 ms are needed for
        // the one-second wait on the default URL to fire.
        advanceTimeBy(1_001)
        assertEquals(listOf(repo.userSettingsDefaults.centralBaseUrl), urls)

        // Trace: a.test is set at t, and b.test at t+500 restarts the wait. At t+1499 b has been
        // quiet for only 999 ms and nothing has come out; at t+1501 a full second has passed and
        // only b.test is emitted.
        repo.setCentralBaseUrl("https://a.test/")
        advanceTimeBy(500)
        repo.setCentralBaseUrl("https://b.test/")
        advanceTimeBy(999)
        assertEquals(1, urls.size, "nothing before the URL has been stable for a second")
        advanceTimeBy(2)
        assertEquals("https://b.test/", urls.last(), "a burst yields only its last URL")
        assertEquals(2, urls.size)

        // Writing b.test again and waiting two full seconds yields nothing new, so a repeat of the
        // last URL is filtered out after the debounce.
        repo.setCentralBaseUrl("https://b.test/")
        advanceTimeBy(2_000)
        assertEquals(2, urls.size, "the same URL again emits nothing")
    }

    @Test
    fun loadUserSettingsFallsBackToDefaults() {
        // Nothing is stored yet, so every field comes from the defaults, and the locale default is
        // the fr passed in.
        val empty = UserSettingsRepository(store, "fr")
        assertEquals(empty.userSettingsDefaults, empty.loadUserSettings())
        assertEquals("fr", empty.loadUserSettings().generalLocaleLanguageTag)
        // Written through the delegated Settings methods under the stored key, as an older build might have.
        store.putString("ui.mode", "Sepia")
        assertEquals(UiMode.Unknown, UserSettingsRepository(store, "fr").loadUserSettings().uiMode)
        store.putString("ui.mode", "Light")
        assertEquals(UiMode.Light, UserSettingsRepository(store, "fr").loadUserSettings().uiMode)
    }
}
