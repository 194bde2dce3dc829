/*
 * Tests a URL against a rule, either by case-insensitive keyword substrings or by a regex; both
 * variants are serializable, the regex through RegexSerializer.
 */
package application.core.rules

import application.core.util.JvmSerializable
import application.core.util.serialization.RegexSerializer
import kotlinx.serialization.Serializable
import kotlin.text.Regex

sealed interface RuleUrlMatcherSpec : JvmSerializable {

    fun matchesUrl(url: String): Boolean

    @Serializable
    data class KeywordsSpec(val keywords: List<String>) : RuleUrlMatcherSpec {
        /**
         * An empty keyword list matches no URL.
         */
        override fun matchesUrl(url: String): Boolean = keywords.any { url.contains(it, ignoreCase = true) }
    }

    @Serializable
    data class RegexSpec(@Serializable(with = RegexSerializer::class) val regex: Regex) : RuleUrlMatcherSpec {
        /**
         * The whole URL must match, not just a part of it.
         */
        override fun matchesUrl(url: String): Boolean = regex.matches(url)
    }
}
