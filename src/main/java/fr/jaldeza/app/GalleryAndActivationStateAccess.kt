/*
 * Exposes one read or one write of a Compose state holder per function. Each function touches only
 * the holder it is given, so a write triggers recomposition of that holder's readers exactly as a
 * direct assignment would.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

// Plain reads and writes of the activation dialog's and theme gallery's states, named as the
// older action classes call them.
internal fun tabletActivationCodeOf(code: MutableState<String>): String = code.value
internal fun tabletInProgressOf(inProgress: MutableState<Boolean>): Boolean = inProgress.value
/**
 * Setters store the value as given, with no check or trimming.
 */
internal fun setTabletActivationCode(code: MutableState<String>, value: String) { code.value = value }
internal fun setTabletStatus(status: MutableState<String>, value: String) { status.value = value }
internal fun setTabletInProgress(inProgress: MutableState<Boolean>, value: Boolean) { inProgress.value = value }
internal fun setSelectedThemeId(selectedId: MutableState<String>, id: String) { selectedId.value = id }
/**
 * MutableFloatState is read and written through floatValue, which keeps the Float unboxed.
 */
internal fun textScaleOf(textScale: MutableFloatState): Float = textScale.floatValue
internal fun setTextScale(textScale: MutableFloatState, value: Float) { textScale.floatValue = value }
internal fun highContrastOf(highContrast: MutableState<Boolean>): Boolean = highContrast.value
internal fun setHighContrast(highContrast: MutableState<Boolean>, value: Boolean) { highContrast.value = value }
internal fun reducedMotionOf(reducedMotion: MutableState<Boolean>): Boolean = reducedMotion.value
internal fun setReducedMotion(reducedMotion: MutableState<Boolean>, value: Boolean) { reducedMotion.value = value }
