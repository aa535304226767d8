/*
 * Callback that stores the chosen profile string in the shared state unchanged.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

class ProfileChangeAction(
    private val profile: MutableState<String>
) : (String) -> Unit {
  override fun invoke(value: String) {
    profile.value = value
  }
}
