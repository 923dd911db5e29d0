/*
 * A black, full-size FrameLayout hosting an MraidContentView. While attached to a window, it
 * collects adContext.events on a main-thread scope through AdWebViewCoroutine case 0. It owns the
 * skipButtonVisible flow that SkipButtonShownAction reads, and exposes crashReporter and
 * serviceLocator for that action to call. Attaching creates a fresh scope; detaching cancels it
 * before the superclass detach runs.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.moloco.sdk.acm.http.HttpClient
import com.moloco.sdk.internal.error.crash.delivery.CrashReporter
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdConfig
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidActivity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdViewListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.MraidContentView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdContext
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MraidAdContainerView(
    activity: MraidActivity,
    internal val adContext: AdContext,
    internal val webView: WebView,
    internal val mode: Int,
    internal val httpClient: HttpClient,
    internal val crashReporter: CrashReporter,
    internal val onAction: Function10<*, *, *, *, *, *, *, *, *, *, *>,
    internal val config: AdConfig,
    viewListener: AdViewListener,
    function: ((ByteArray, AdViewListener, Boolean, () -> Unit, (ByteArray) -> Unit) -> Unit)?,
    internal val serviceLocator: ServiceLocator,
) : FrameLayout(activity) {

    val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main.immediate
    /**
     * Starts true only when mode is 0. For any other mode, for example 1, it starts false and
     * stays so until a writer sets it, which keeps the crashReporter branch of
     * SkipButtonShownAction inactive.
     */
    val skipButtonVisible: MutableStateFlow<Boolean> = MutableStateFlow(value = mode == 0)
    /**
     * viewListener is passed in both the third and fifth positions.
     */
    private val contentView = MraidContentView(
        activity,
        adContext,
        viewListener,
        function,
        viewListener,
    )

    private var scope: CoroutineScope? = null
    private var childView: View? = null
    private var renderer: AdRenderer? = null

    init {
        setBackgroundColor(Color.BLACK)
        // The same string serves as content description and tag, so either lookup finds this view.
        contentDescription = "MraidAdContainerScreen"
        tag = "MraidAdContainerScreen"

        // The content fills the container, so the black background shows only where the content
        // draws nothing.
        addView(
            contentView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new Job on each attach, so re-attaching after a detach starts event collection again.
        scope = CoroutineScope(Job() + mainDispatcher).also { scope ->
            scope.launch {
                AdWebViewCoroutine(this@MraidAdContainerView, 0).run()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // The collector is cancelled before the superclass handles the detach.
        scope?.cancel()
        scope = null

        super.onDetachedFromWindow()
    }
}
