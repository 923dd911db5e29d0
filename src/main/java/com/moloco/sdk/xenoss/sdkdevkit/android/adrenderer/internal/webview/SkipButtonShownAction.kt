/*
 * A callable branching on caseIndex. Index 0 calls the container's crashReporter, but only while
 * skipButtonVisible is true. Any other index logs and calls serviceLocator unconditionally.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import com.moloco.sdk.internal.MolocoLogger

class SkipButtonShownAction(
    private val container: MraidAdContainerView,
    private val caseIndex: Int,
) : () -> Unit {

    override fun invoke() {
        when (caseIndex) {
            0 -> if (container.skipButtonVisible.value) container.crashReporter()
            else -> {
                MolocoLogger.info("AdWebViewRenderer", "Skip button shown callback triggered in MraidAdContainerView")
                container.serviceLocator()
            }
        }
    }
}
