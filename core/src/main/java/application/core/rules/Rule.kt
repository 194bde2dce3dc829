/*
 * Holds one rule; a new identity is generated unless one is given, and rules start enabled.
 */
package application.core.rules

import application.core.util.JvmSerializable

import shared.data.generateIdentity

data class Rule(
  val id: String = generateIdentity(),
  val name: String,
  val enabled: Boolean = true,
  val urlMatcherSpec: RuleUrlMatcherSpec,
  val targetMatcherSpec: RuleTargetMatcherSpec,
) : JvmSerializable
