/*
 * Turns a content URI into JPEG bytes using two decodes. The first pass reads only the bounds,
 * which are used to choose a power-of-two sample size. The second pass decodes with that sample
 * size, and the result is then scaled down exactly. Every bitmap made here is recycled before the
 * function returns.
 */
package com.ixvabex.app.core.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Reads the picked image, scales it so its longer side is at most maxDimension and encodes it as
 * JPEG at the given quality (0–100), so phone photos upload at a bounded size.
 */
fun compressImageToJpeg(context: Context, uri: Uri, maxDimension: Int, quality: Int): ByteArray {
    val resolver = context.contentResolver
    // The first pass reads only the bounds, so a large photo is never decoded at full size.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    val stream = resolver.openInputStream(uri) ?: error("No se pudo leer la imagen.")
    stream.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("El archivo no es una imagen válida.")

    // The largest power of two that keeps the decoded image at least maxDimension on its longer
    // side; the exact size is reached by scaling below.
    var sampleSize = 1
    // Example: a 4000×3000 photo with maxDimension 1080. First, 4000/2 = 2000 ≥ 1080, so
    // sampleSize becomes 2. Next, 4000/4 = 1000 < 1080, so the loop stops and the decode comes out
    // at 2000×1500.
    while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxDimension) {
        sampleSize *= 2
    }
    // A new stream is opened because the bounds pass consumed the first one. A null stream and a
    // failed decode both end in the same error.
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    } ?: error("No se pudo leer la imagen.")

    val longerSide = max(decoded.width, decoded.height)
    val scaled = if (longerSide > maxDimension) {
        // Continuing the example: the scale is 1080/2000 = 0.54, which turns 2000×1500 into
        // 1080×810.
        val scale = maxDimension.toFloat() / longerSide
        Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).roundToInt().coerceAtLeast(1),
            (decoded.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
    } else {
        decoded
    }

    return ByteArrayOutputStream().use { output ->
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
        output.toByteArray()
    }.also {
        // The scaled copy is recycled only when it is a separate bitmap. The decoded bitmap is
        // recycled in both cases, after the bytes have been taken.
        if (scaled !== decoded) scaled.recycle()
        decoded.recycle()
    }
}
