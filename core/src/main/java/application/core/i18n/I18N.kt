/*
 * Holds the translated Strings for the user's chosen language and keeps them current. Construction
 * loads strings for the stored tag synchronously, then an IO coroutine collects the language-tag
 * flow and replaces the state on each emission. Callers may observe stringsState or read a
 * snapshot through strings.
 */
package application.core.i18n

import application.core.AppDispatchers
import application.core.settings.UserSettingsRepository

import cafe.adriel.lyricist.Lyricist

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import shared.resources.i18n.Strings
import shared.resources.i18n.translations

/**
 * Shared by the i18n package.
 */
internal val logger: KLogger = KotlinLogging.logger {}

class I18N(
    private val userSettingsRepository: UserSettingsRepository,
    appDispatchers: AppDispatchers = AppDispatchers()
) {

    /**
     * Seeded before the init block runs, so strings is usable before the first emission arrives.
     */
    private val mutableStringsState =
        MutableStateFlow(loadStringsFor(userSettingsRepository.generalLocaleLanguageTag))
    val stringsState: StateFlow<Strings> = mutableStringsState

    val strings: Strings get() = stringsState.value

    init {
        // Reload the strings whenever the configured language changes
        CoroutineScope(appDispatchers.io).launch {
            userSettingsRepository.localeLanguageTagFlow.collect {
                logger.debug { "Language changed to '$it'" }
                mutableStringsState.value = loadStringsFor(it)
            }
        }
    }

    /**
     * A new Lyricist is built on each call, switched to the tag, and its strings taken.
     */
    private fun loadStringsFor(languageTag: String): Strings {
        // English is Lyricist's default, so a tag without translations falls back to it.
        return Lyricist("en", translations).apply { this.languageTag = languageTag }.strings
    }
}
