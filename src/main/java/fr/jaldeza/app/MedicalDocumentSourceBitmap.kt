/*
 * Decodes the source photo through decodePhotoBitmap, passing 1_200 and the rotation unchanged.
 */
package fr.jaldeza.app

import android.content.Context
import android.graphics.Bitmap

fun medicalDocumentSourceBitmap(
    context: Context,
    path: String,
    rotation: Int
): Bitmap? = decodePhotoBitmap(context, path, 1_200, rotation)
