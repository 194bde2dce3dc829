/*
 * Decides whether a link target's name satisfies a rule, either by case-insensitive keyword search
 * or by a regex, and both variants are serializable.
 */
package application.core.rules

import application.core.targets.LinkTarget
import application.core.util.JvmSerializable
import application.core.util.serialization.RegexSerializer
import kotlinx.serialization.Serializable

sealed interface RuleTargetMatcherSpec : JvmSerializable {
    @Serializable
    data class KeywordsSpec(val keywords: List<String>) : RuleTargetMatcherSpec {
        /**
         * Substring match ignoring case, so "doc" matches "MyDocs"; an empty keyword list matches
         * nothing.
         */
        override fun matchesTarget(target: LinkTarget) =
            keywords.any { keyword -> target.name.contains(keyword, ignoreCase = true) }
    }

    @Serializable
    data class RegexSpec(
        @Serializable(with = RegexSerializer::class) val regex: Regex,
    ) : RuleTargetMatcherSpec {
        /**
         * The regex must match the whole name, so "b" fails on "abc" while "a.*" succeeds.
         */
        override fun matchesTarget(target: LinkTarget) = regex.matches(target.name)
    }

    fun matchesTarget(target: LinkTarget): Boolean
}
