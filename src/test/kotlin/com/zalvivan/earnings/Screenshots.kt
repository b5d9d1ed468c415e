package com.zalvivan.earnings

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Screenshot of an activity's window under Robolectric @GraphicsMode(NATIVE).
 * Compose's captureToImage() times out under Robolectric 4.18.1 (its forceRedraw waits for a
 * frame-commit / on-draw callback that Robolectric never delivers), so use PixelCopy, which
 * Robolectric's ShadowPixelCopy implements by rendering the window's views.
 * Call on the test (= main) thread.
 */
fun Activity.screenshot(file: File): Bitmap {
    val decor = window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    file.absoluteFile.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
}
