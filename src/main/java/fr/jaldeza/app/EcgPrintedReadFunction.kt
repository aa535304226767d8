/*
 * Wraps EcgPrintedReader.read as a suspend function value bound to one Context, reading one photo
 * per call.
 */
package fr.jaldeza.app

import android.content.Context

internal class EcgPrintedReadFunction(private val context: Context) : suspend (PhotoItem) -> EcgPrintedReadback {
    override suspend fun invoke(item: PhotoItem): EcgPrintedReadback = EcgPrintedReader.read(context, item)
}
