/*
 * Runs one suspending operation chosen by caseIndex on an untyped receiver, casting receiver to
 * the type that case needs. A mismatched pair therefore fails with ClassCastException at run time.
 * Cases 2, 5 and the fallback discard their call's result and return Unit; the rest return what
 * their call yields.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.adservices.appsetid.AppSetIdManager
import android.content.Context
import android.view.View
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorScreen
import com.moloco.sdk.internal.publisher.FlowCollectorAction
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.VideoRenderer
import kotlinx.coroutines.suspendCancellableCoroutine
import unnamed.AppSetIdCalls
import unnamed.ConfigStore
import unnamed.ContinuationReceiver
import unnamed.SuspendTask
import unnamed.awaitResult

class AdWebViewCoroutine(private val receiver: Any, private val caseIndex: Int) {

    /**
     * Pairs a plain suspend lambda with case 5, which invokes the receiver itself.
     */
    constructor(action: suspend () -> Unit) : this(action, 5)

    suspend fun run(): Any? {
        return when (caseIndex) {
            0 -> {
                val container = receiver as MraidAdContainerView
                // Suspends while collecting adContext.events, passing each item to a
                // FlowCollectorAction built from the container and index 12.
                container.adContext.events.collect(FlowCollectorAction(container, 12))
            }
            1 -> (receiver as VideoRenderer).action()
            2 -> {
                (receiver as SuspendTask).execute()
                Unit
            }
            3 -> Gartelor.invokeOnScreenPresented(receiver as GartelorScreen)
            4 -> (receiver as View).awaitResult()
            5 -> {
                (receiver as suspend () -> Unit)()
                Unit
            }
            // Suspends until the continuation given to ContinuationReceiver is resumed, and that
            // value becomes run's result; cancelling the caller cancels the wait.
            6 -> suspendCancellableCoroutine { continuation ->
                AppSetIdCalls.requestAppSetId(AppSetIdManager.get(receiver as Context), ContinuationReceiver(continuation))
            }
            else -> {
                (receiver as ConfigStore).fetch("batch_size")
                Unit
            }
        }
    }
}
