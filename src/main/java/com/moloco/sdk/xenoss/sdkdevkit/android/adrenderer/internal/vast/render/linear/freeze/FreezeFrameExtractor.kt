/*
 * Pulls one still Bitmap from a media source at a millisecond position. It opens a
 * MediaMetadataRetriever, converts the time to microseconds and asks for the frame closest to it,
 * with the precision depending on the API level. The retriever is released on every path. Any
 * exception during setup or decoding is logged and becomes a null result.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.moloco.sdk.internal.MolocoLogger

/**
 * Extracts the video frame nearest to a given elapsed time using
 * [MediaMetadataRetriever].
 *
 * Blocking; callers switch to a background dispatcher before calling it.
 *
 * Returns null on any exception so the caller can degrade
 * gracefully (overlay just stays hidden).
 */
class FreezeFrameExtractor(
    private val dataSource: String,
    private val timeMs: Long,
) {
    suspend fun extract(): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(dataSource)
            // getFrameAtTime expects microseconds.
            val timeUs = timeMs * 1_000L
            // This call can also return null when no frame decodes, which callers treat the same
            // as a failure.
            retriever.getFrameAtTime(timeUs, CLOSEST_OPTION)
        } catch (e: Exception) {
            MolocoLogger.warn("VideoFrameExtractor", "Failed to extract freeze frame at ${timeMs}ms", e)
            null
        } finally {
            // Wrapped so that a failure while releasing cannot replace the bitmap or null already
            // chosen.
            runCatching { retriever.release() }
        }
    }

    /**
     * Re-evaluated on each read. API 27 and later get the exact closest frame; older releases fall
     * back to the nearest sync frame, which may differ from the requested time.
     */
    private val CLOSEST_OPTION: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            MediaMetadataRetriever.OPTION_CLOSEST
        } else {
            @Suppress("DEPRECATION")
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        }
}
