/*
 * A callable whose behavior is fixed by caseIndex at construction. It writes the shared
 * skipVisible flow, so case 3 switching it on also enables every other wrapper reading that flow.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import com.moloco.sdk.internal.MolocoLogger
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Invokes [action]. Case 3 runs when the skip button countdown completes and marks the
 * skip button as available; the other cases only invoke [action] while [skipVisible] is set.
 */
class SkipCountdownAction(
    private val skipVisible: MutableStateFlow<Boolean>,
    private val action: () -> Unit,
    private val caseIndex: Int,
) : () -> Unit {

    override fun invoke() {
        when (caseIndex) {
            3 -> {
                MolocoLogger.info("AdWebViewRenderer", "Countdown finished - skip button is now available")
                // Set before action runs, so anything action triggers already sees the button as
                // available.
                skipVisible.value = true
                action()
            }
            else -> {
                // Any index other than 3, negatives included, takes this guarded path.
                if (skipVisible.value) action()
            }
        }
    }
}
