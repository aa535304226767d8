/*
 * Suspending wrapper that passes context and text unchanged to prepareMedicationLookup.
 */
package fr.jaldeza.app

import android.content.Context

private suspend fun medicationLookupTask(
    context: Context,
    text: String
): MedicationLookupData {
    return prepareMedicationLookup(context = context, text = text)
}
