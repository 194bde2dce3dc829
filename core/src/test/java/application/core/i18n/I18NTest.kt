/*
 * Checks that I18N chooses its strings by the language tag stored in UserSettingsRepository and
 * follows later changes to that tag. The Unconfined main dispatcher runs work in the calling
 * thread up to its first suspension. awaitStrings waits up to 5 seconds for stringsState to emit
 * the expected set.
 */
package application.core.i18n

import application.core.AppDispatchers
import application.core.settings.UserSettingsRepository
import com.russhwolf.settings.PropertiesSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import shared.resources.i18n.DeStrings
import shared.resources.i18n.EnStrings
import shared.resources.i18n.Strings

class I18NTest {
    /**
     * Each call gets new, empty Properties and a default tag of "en". A tag is written only when
     * storedTag is given.
     */
    private fun repo(storedTag: String? = null) = UserSettingsRepository(PropertiesSettings(java.util.Properties()), "en")
        .apply { storedTag?.let { generalLocaleLanguageTag = it } }

    private fun i18n(repo: UserSettingsRepository) = I18N(repo, AppDispatchers(main = Dispatchers.Unconfined))

    private fun I18N.awaitStrings(expected: Strings) = runBlocking {
        withTimeout(5_000) { stringsState.first { it == expected } }
    }

    @Test
    fun stringsAreThoseOfTheStoredLanguage() {
        assertEquals(DeStrings, i18n(repo("de")).strings)
        assertEquals(EnStrings, i18n(repo()).strings)
    }

    @Test
    fun changingTheLanguageSwitchesTheStrings() {
        val repo = repo()
        val i18n = i18n(repo)
        repo.generalLocaleLanguageTag = "de"
        i18n.awaitStrings(DeStrings)
        repo.generalLocaleLanguageTag = "en"
        i18n.awaitStrings(EnStrings)
        assertEquals(EnStrings, i18n.strings)
    }

    @Test
    fun anUnknownLanguageGivesEnglishAndLaterChangesStillApply() {
        // "fr" has no translation, so English strings are expected.
        assertEquals(EnStrings, i18n(repo("fr")).strings)
        val repo = repo("de")
        val i18n = i18n(repo)
        // An unknown tag set after creation must switch back to English, not keep German.
        repo.generalLocaleLanguageTag = "xx"
        i18n.awaitStrings(EnStrings)
        // A regional tag is expected to select its language's strings: "de-AT" gives the German
        // set.
        repo.generalLocaleLanguageTag = "de-AT"
        i18n.awaitStrings(DeStrings)
    }
}
