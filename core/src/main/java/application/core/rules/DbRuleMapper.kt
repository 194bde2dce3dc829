/*
 * Converts rules to and from their database row form, where the enabled flag is a number and each
 * matcher spec is stored as a type tag plus its JSON. The two extension functions on the generated
 * queries write a rule. Invoking the object as a seven-argument function rebuilds a rule from a
 * row's columns in that order. The tags written here, keywords and regex, must match the ones read
 * back, or reading fails.
 */
package application.core.rules

import application.core.database.sqldelight.generated.queries.RulesQueries

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object DbRuleMapper :
  (
    String,
    String,
    Long,
    String,
    String,
    String,
    String,
  ) -> Rule {

  /**
   * Encodes each spec with its concrete subtype as the type argument, and invoke decodes with the
   * same subtype chosen from the tag, so the two sides stay symmetric.
   */
  fun RulesQueries.insert(rule: Rule) {
    insert(
      id = rule.id,
      name = rule.name,
      enabled = if (rule.enabled) 1L else 0L,
      urlMatcherSpecType = when (rule.urlMatcherSpec) {
        is RuleUrlMatcherSpec.KeywordsSpec -> "keywords"
        is RuleUrlMatcherSpec.RegexSpec -> "regex"
      },
      urlMatcherSpecJson = when (rule.urlMatcherSpec) {
        is RuleUrlMatcherSpec.KeywordsSpec -> Json.encodeToString<RuleUrlMatcherSpec.KeywordsSpec>(rule.urlMatcherSpec)
        is RuleUrlMatcherSpec.RegexSpec -> Json.encodeToString<RuleUrlMatcherSpec.RegexSpec>(rule.urlMatcherSpec)
      },
      targetMatcherSpecType = when (rule.targetMatcherSpec) {
        is RuleTargetMatcherSpec.KeywordsSpec -> "keywords"
        is RuleTargetMatcherSpec.RegexSpec -> "regex"
      },
      targetMatcherSpecJson = when (rule.targetMatcherSpec) {
        is RuleTargetMatcherSpec.KeywordsSpec -> Json.encodeToString<RuleTargetMatcherSpec.KeywordsSpec>(rule.targetMatcherSpec)
        is RuleTargetMatcherSpec.RegexSpec -> Json.encodeToString<RuleTargetMatcherSpec.RegexSpec>(rule.targetMatcherSpec)
      },
    )
  }

  /**
   * Writes the same columns as insert; both mappings must change together when a spec type is
   * added.
   */
  fun RulesQueries.update(rule: Rule) {
    update(
      id = rule.id,
      name = rule.name,
      enabled = if (rule.enabled) 1L else 0L,
      urlMatcherSpecType = when (rule.urlMatcherSpec) {
        is RuleUrlMatcherSpec.KeywordsSpec -> "keywords"
        is RuleUrlMatcherSpec.RegexSpec -> "regex"
      },
      urlMatcherSpecJson = when (rule.urlMatcherSpec) {
        is RuleUrlMatcherSpec.KeywordsSpec -> Json.encodeToString<RuleUrlMatcherSpec.KeywordsSpec>(rule.urlMatcherSpec)
        is RuleUrlMatcherSpec.RegexSpec -> Json.encodeToString<RuleUrlMatcherSpec.RegexSpec>(rule.urlMatcherSpec)
      },
      targetMatcherSpecType = when (rule.targetMatcherSpec) {
        is RuleTargetMatcherSpec.KeywordsSpec -> "keywords"
        is RuleTargetMatcherSpec.RegexSpec -> "regex"
      },
      targetMatcherSpecJson = when (rule.targetMatcherSpec) {
        is RuleTargetMatcherSpec.KeywordsSpec -> Json.encodeToString<RuleTargetMatcherSpec.KeywordsSpec>(rule.targetMatcherSpec)
        is RuleTargetMatcherSpec.RegexSpec -> Json.encodeToString<RuleTargetMatcherSpec.RegexSpec>(rule.targetMatcherSpec)
      },
    )
  }

  /**
   * Any enabled value above zero maps to true, so 1 gives true and 0 or a negative gives false. An
   * unrecognised tag throws IllegalStateException rather than guessing a type.
   */
  override fun invoke(
    id: String,
    name: String,
    enabled: Long,
    urlMatcherSpecType: String,
    urlMatcherSpecJson: String,
    targetMatcherSpecType: String,
    targetMatcherSpecJson: String,
  ): Rule =
    Rule(
      id = id,
      name = name,
      enabled = enabled > 0,
      urlMatcherSpec = when (urlMatcherSpecType) {
        "keywords" -> Json.decodeFromString<RuleUrlMatcherSpec.KeywordsSpec>(urlMatcherSpecJson)
        "regex" -> Json.decodeFromString<RuleUrlMatcherSpec.RegexSpec>(
          urlMatcherSpecJson,
        )
        else -> error("Unknown url matcher spec type '${urlMatcherSpecType}'")
      },
      targetMatcherSpec = when (targetMatcherSpecType) {
        "keywords" -> Json.decodeFromString<RuleTargetMatcherSpec.KeywordsSpec>(targetMatcherSpecJson)
        "regex" -> Json.decodeFromString<RuleTargetMatcherSpec.RegexSpec>(targetMatcherSpecJson)
        else -> error("Unknown target matcher spec type '${targetMatcherSpecType}'")
      },
    )

}
