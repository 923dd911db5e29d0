/*
 * Drives a FreezeFrameView from its visibleState flow. Each true value extracts a frame at the
 * position reported by frameSource, on the view's background dispatcher, and shows it. Each false
 * value hides the view. The view's scope runs collectVisibility, so cancelling that scope ends
 * collection.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.view.View
import com.moloco.sdk.internal.MolocoLogger
import kotlinx.coroutines.withContext

/**
 * Loads the media frame for [FreezeFrameView] when visibility changes.
 */
class FreezeFrameLoader(
    private val view: FreezeFrameView,
) {
    /**
     * Values are handled one at a time, so a hide emitted during an extraction waits until
     * showFrame returns.
     */
    suspend fun collectVisibility() {
        view.visibleState.collect { visible ->
            if (visible) showFrame() else hideFrame()
        }
    }

    private fun hideFrame() {
        view.visibility = View.INVISIBLE
    }

    private suspend fun showFrame() {
        // The position is read when visibility turns true, before switching threads.
        val timeMs = view.frameSource().toLong()

        // Extract the frame at the current media time.
        // On failure the overlay stays hidden.
        val bitmap = withContext(view.dispatcherHolder.dispatcher) {
            FreezeFrameExtractor(dataSource = view.url, timeMs = timeMs).extract()
        }

        view.frameLoaded = false
        if (bitmap == null) {
            MolocoLogger.info("FreezeFrameOverlay", "[freeze] no frame extracted — overlay stays hidden")
            return
        }
        // Visibility may have turned false while extracting; this re-check stops a late bitmap
        // from appearing over a hidden state.
        if (!view.visibleState.value) return

        view.capturedFrame = bitmap
        view.setImageBitmap(bitmap)
        view.visibility = View.VISIBLE
        view.frameLoaded = true
    }
}
