/*
 * An ImageView overlay that starts invisible and, while attached to a window, runs a
 * FreezeFrameLoader on a main-thread scope. The loader reads url, frameSource, visibleState and
 * dispatcherHolder, and writes capturedFrame, frameLoaded, the bitmap and visibility. Each attach
 * builds a fresh scope and each detach cancels it. Because StateFlow replays its current value, a
 * re-attach immediately reacts to the present visibility.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.moloco.sdk.acm.services.DispatcherHolder
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.FrameSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Shows a still frame of the playing media while [visibleState] is true.
 *
 * Lifecycle follows [visibleState]:
 *  - becomes visible  → extract the frame at that moment and show it
 *  - hidden           → hide the overlay
 */
@SuppressLint("ViewConstructor")
class FreezeFrameView(
    context: Context,
    internal val url: String,
    internal val frameSource: FrameSource,
    internal val visibleState: StateFlow<Boolean>,
) : ImageView(context) {
    /**
     * Provides the dispatcher the loader switches to for the blocking extraction.
     */
    internal val dispatcherHolder = DispatcherHolder(10)
    /**
     * The immediate main dispatcher resumes work without an extra post when already on the main
     * thread.
     */
    internal val mainContext: CoroutineContext = Dispatchers.Main.immediate

    /**
     * Non-null only between attach and detach.
     */
    private var scope: CoroutineScope? = null
    internal var capturedFrame: Bitmap? = null
    internal var frameLoaded = false

    init {
        // A purely visual overlay: it takes no clicks or focus and is skipped by accessibility
        // services.
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        scaleType = ScaleType.FIT_CENTER
        // Start hidden; visibility flips only when a valid frame is captured.
        visibility = INVISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new Job per attach, so a scope cancelled on an earlier detach does not block this one.
        scope = CoroutineScope(Job() + mainContext).also { scope ->
            scope.launch {
                FreezeFrameLoader(this@FreezeFrameView).collectVisibility()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the collector; capturedFrame and the displayed bitmap are left in place.
        scope?.cancel()
        scope = null
        frameLoaded = false
    }
}
