/*
 * Wraps fifteen kinds of coroutine work in one suspend function object. The object holds two
 * captured values and an integer selector, and invoke picks the branch by that selector. Each
 * branch casts the captured values to the types it needs and runs its work in the calling scope.
 * The branches emit events, wait on flows, flush on a timer, wait for an activity, snapshot and
 * downscale a view, handle the move to background and read stored text. Most branches return Unit.
 * Cases 2, 7, 9, 10 and 14 return whatever their work produces, or null.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.warning
import com.moloco.sdk.acm.services.FlowProducer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RendererError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.StaticRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.events.handlers.HandlerTask
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.CapturingCollector
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.StateFlowCollector
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.blur.BlurController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.videoplayer.VideoPlayer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview.ViewTask
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import unnamed.ActivityChecks
import unnamed.ActivityListener
import unnamed.GartelorCore
import unnamed.AppLifecycleTracker
import unnamed.BitmapUtils
import unnamed.CaptureRequest
import unnamed.ContinuationCallback
import unnamed.EventTracker
import unnamed.FlowBuilders
import unnamed.FlowSource
import unnamed.ActivityAwaiter
import unnamed.LogHelpers
import unnamed.NoOpAction
import unnamed.NoOpCancellationHandler
import unnamed.ThreeValueAction
import unnamed.TrackedEvent
import unnamed.TwoValueAction
import unnamed.TwoValueCallback
import unnamed.ValueProcessor
import unnamed.ViewCaptureSession
import unnamed.ViewSnapshots
import unnamed.ViewSnapshotter

/**
 * Suspend block that runs one of several captured tasks, selected by [caseIndex].
 */
class DispatchingSuspendLambda(
    private val capturedReceiver: Any?,
    private val capturedValue: Any?,
    private val caseIndex: Int,
) : suspend (CoroutineScope) -> Any? {
    /**
     * Puts the reader in the receiver slot and the key in the value slot, so invoke runs case 14,
     * which reads the text and uses the key only in log messages.
     */
    constructor(key: String, reader: suspend () -> Any?) : this(reader, key, 14)

    /**
     * Leaves the receiver null, so it only fits branches that read just capturedValue, such as 6
     * and 11.
     */
    constructor(capturedValue: Any?, caseIndex: Int) : this(null, capturedValue, caseIndex)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The casts in each branch are unchecked, so a caseIndex paired with the wrong captures
        // fails with ClassCastException when invoked, not when constructed.
        return when (caseIndex) {
            0 -> {
                val receiver = capturedReceiver as RenderEventDispatcher
                val value = capturedValue as RenderEvent
                receiver.events.emit(value)
                Unit
            }

            1 -> {
                val receiver = capturedReceiver as StaticRenderer
                val value = capturedValue as (RendererError) -> Unit
                // Suspends until the flow yields a non-null error; the null check below only lets
                // the compiler treat the value as non-null.
                val unrecoverableError =
                    receiver.unrecoverableError
                        .first { it != null }
                if (unrecoverableError != null) {
                    value(unrecoverableError)
                }
                Unit
            }

            2 -> {
                val receiver = capturedReceiver as VideoPlayer
                val value = capturedValue as BlurController
                // Waits for the player before marking the blur controller started, so started is
                // never true before the player is ready.
                receiver.awaitReady()
                value.started = true
                val flow = value.updates
                // With no update flow there is nothing to collect, so the controller is finished
                // right away and the branch ends.
                if (flow == null) {
                    value.finish()
                    return Unit
                }
                // Suspends for as long as the update flow keeps emitting, passing each value to a
                // collector built from both the controller and the player.
                flow.collect(
                    CapturingCollector(
                        value,
                        receiver,
                        3,
                    ),
                )
            }

            3 -> {
                val receiver = capturedReceiver as LinearController
                val value = capturedValue as LinearEvent
                // Same shape as case 0, but the event goes to the linear controller's flow.
                receiver.events.emit(value)
                Unit
            }

            4 -> {
                val source = capturedReceiver as FlowSource
                val state = capturedValue as MutableStateFlow<Any?>
                // Builds a flow from the source and copies each collected item into the shared
                // state flow; this suspends until that flow completes.
                FlowBuilders
                    .build(FlowProducer(source, 20))
                    .collect(
                        StateFlowCollector(
                            state,
                            1,
                        ),
                    )
                Unit
            }

            5 -> {
                val receiver = capturedReceiver as GartelorCore
                val value = capturedValue as GartelorScreen
                receiver.openScreen(value)
                Unit
            }

            6 -> {
                // Flushes the tracker every 30 seconds while the scope is active.
                while (scope.isActive) {
                    val tracker = capturedValue as EventTracker
                    tracker.flush("timer")
                    delay(30000L)
                }
                Unit
            }

            7 -> {
                val session = capturedReceiver as ViewCaptureSession
                // If the reference no longer yields a view, the branch returns null and nothing is
                // captured.
                val view: View = session.viewReference.get() ?: return null
                val value = capturedValue as CoroutineContext
                session.capturer.capture(value, view)
            }

            8 -> {
                val receiver = capturedReceiver as GartelorCore
                val value = capturedValue as TrackedEvent
                receiver.eventTracker.track(value.name, value.parameters())
                Unit
            }

            9 -> {
                val awaiter = capturedReceiver as ActivityAwaiter
                val value = capturedValue as Activity
                suspendCancellableCoroutine<Any?> { continuation ->
                    val atomicBoolean = AtomicBoolean(false)
                    // The same AtomicBoolean and continuation go to both the activity callback and
                    // the resume action built below.
                    val activityResolver = awaiter.activityResolver
                    val onActivity = TwoValueCallback(6, atomicBoolean, continuation)
                    // Reuse the tracked activity only if it is alive, another instance and of the same class.
                    var current: Activity? = null
                    if (activityResolver.isTracking) {
                        val candidate = activityResolver.currentActivity?.get() as Activity?
                        if (candidate != null && ActivityChecks.isAlive(candidate)) {
                            current = candidate
                        }
                    }
                    val match =
                        if (current != null && current !== value && current.javaClass == value.javaClass) {
                            current
                        } else {
                            null
                        }
                    val dispose: () -> Unit
                    // With a match, the callback runs at once and no listener is registered.
                    // Otherwise a listener is added to the resolver, and dispose is built from
                    // that resolver and listener.
                    if (match != null) {
                        onActivity.invoke(match)
                        dispose = NoOpAction.INSTANCE
                    } else {
                        val listener = ActivityListener(value, onActivity)
                        activityResolver.listeners.add(listener)
                        dispose = TwoValueAction(28, activityResolver, listener)
                    }
                    val resume = ThreeValueAction(5, dispose, atomicBoolean, continuation)
                    // Stores the resume action on the awaiter so it can be run later. The
                    // cancellation handler gets dispose and the awaiter.
                    awaiter.pendingResume = resume
                    continuation.invokeOnCancellation(TwoValueCallback(5, dispose, awaiter))
                    // If the awaiter already has a ready state, resume runs now instead of
                    // waiting.
                    if (awaiter.readyState != null) {
                        resume.invoke()
                    }
                }
            }

            10 -> {
                val view = capturedValue as View
                val snapshotter = capturedReceiver as ViewSnapshotter
                val captureRequest: CaptureRequest = snapshotter.options
                val dispatcher = snapshotter.environment.uiDispatcher
                // Runs the view task on the UI dispatcher and waits for it to finish before the
                // snapshot is taken.
                withContext(
                    dispatcher,
                    ViewTask(
                        view,
                        null,
                        4,
                    ),
                )
                // The snapshot callback resumes this continuation. A null bitmap makes the whole
                // branch return null.
                val bitmap: Bitmap =
                    suspendCancellableCoroutine<Bitmap?> { continuation ->
                        ViewSnapshots.capture(
                            view,
                            snapshotter.executor,
                            captureRequest.format,
                            ContinuationCallback(continuation, 11),
                        )
                        continuation.invokeOnCancellation(
                            NoOpCancellationHandler.INSTANCE,
                        )
                    } ?: return null
                val context = view.context
                // The size limit comes from the request's policy, using the view's context, its
                // measured width and height, and the hint and limit from the request.
                val maxDimension =
                    captureRequest.sizePolicy.maxDimension(
                        context,
                        view.width,
                        view.height,
                        captureRequest.sizeHint,
                        captureRequest.sizeLimit,
                    )
                // Scale down so neither side exceeds maxDimension; keep the original if scaling fails.
                var resultBitmap: Bitmap
                try {
                    if (bitmap.width > maxDimension || bitmap.height > maxDimension) {
                        // Uses the smaller ratio so that both sides fit. For example, 1080x1920
                        // with a maximum of 960 gives ratio min(0.889, 0.5) = 0.5, so the result
                        // is 540x960.
                        val ratio =
                            minOf(
                                maxDimension.toFloat() / bitmap.width,
                                maxDimension.toFloat() /
                                    bitmap.height,
                            )
                        val scaledBitmap =
                            Bitmap
                                .createScaledBitmap(
                                    bitmap,
                                    (bitmap.width * ratio).toInt(),
                                    (bitmap.height * ratio).toInt(),
                                    true,
                                ).also {
                                    // The source is released only when a new bitmap was returned,
                                    // so the result is never released.
                                    if (it != bitmap) {
                                        BitmapUtils.release(
                                            bitmap,
                                        )
                                    }
                                }
                        resultBitmap = scaledBitmap
                    } else {
                        resultBitmap = bitmap
                    }
                } catch (throwable: Throwable) {
                    // Any failure while scaling falls back to the unscaled bitmap.
                    resultBitmap = bitmap
                }
                resultBitmap
            }

            11 -> {
                val lifecycle = capturedValue as AppLifecycleTracker
                // Waits 700 ms before handling the background move. Cancelling the job during this
                // wait ends the branch before anything runs.
                delay(700L)
                // Passes the current job into the handler task running on the main thread.
                val job = scope.coroutineContext[Job]
                // The orientation is read on the main thread.
                val result =
                    withContext(Dispatchers.Main, HandlerTask(lifecycle, job, null, 11)) as String?
                        ?: return Unit
                lifecycle.logger.debug("Gartelor.Lifecycle", "App moved to background (orientation=$result)")
                // A failure thrown by onBackground is logged and does not propagate.
                val outcome = runCatching { lifecycle.onBackground(result) }
                val failure = outcome.exceptionOrNull()
                if (failure != null) {
                    LogHelpers.logFailure("Error in onBackground callback: ", failure, lifecycle.logger, "Gartelor.Lifecycle")
                }
                // Cleared after the callback whether or not it failed.
                lifecycle.backgroundJob = null
                Unit
            }

            12 -> {
                val receiver = capturedReceiver as GartelorCore
                val value = capturedValue as Map<String, Any?>
                receiver.updateProperties(value)
                Unit
            }

            13 -> {
                val lifecycle = capturedReceiver as AppLifecycleTracker
                val value = capturedValue as String
                // Passes the captured string straight to the tracker's text callback.
                lifecycle.textCallback(value)
                Unit
            }

            14 -> {
                val key = capturedValue as String
                try {
                    val reader = capturedReceiver as suspend () -> Any?
                    val data = reader() as String? ?: return null
                    val trimmedData = data.trim()
                    if (trimmedData.isEmpty()) {
                        null
                    } else {
                        trimmedData
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it propagates, rather than being logged as a
                    // read failure by the catch-all below.
                    throw e
                } catch (e: FileNotFoundException) {
                    // A missing file counts as normal, so it is logged at debug level and null is
                    // returned.
                    Gartelor.logger.debug("Gartelor.Lifecycle", "$key not stored yet")
                    null
                } catch (th: Throwable) {
                    // Any other failure is logged as a warning that names the key, and null is
                    // returned.
                    Gartelor.logger.warning("Gartelor.Lifecycle", key + " read failed: " + th)
                    null
                }
            }

            else -> {
                // Every selector outside 0..14, including negative ones, lands here and processes
                // the captured string.
                val processor = capturedReceiver as ValueProcessor
                val value = capturedValue as String
                ValueProcessor.process(processor, value)
                Unit
            }
        }
    }
}
