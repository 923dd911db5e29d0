/*
 * Routes a one-argument callback to one of many small actions chosen by opcode, each of which
 * casts the captured context and value, and often the argument p1, to the types that action needs.
 * Several branches register something and return an EffectDisposer built from its own code and the
 * same pair, while others undo a registration, update a holder under its lock or forward an event.
 * Branches that return nothing yield Unit, and an object whose type does not match its opcode
 * makes the cast throw ClassCastException.
 */
package unnamed

import android.content.Context
import android.graphics.Point
import android.os.CancellationSignal
import android.view.MotionEvent
import android.view.View
import io.bidmachine.AdProcessCallback
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking

/**
 * opcode is fixed at construction, so one instance always runs the same branch; Lambda(1) declares
 * the arity of one that Function1 expects.
 */
class CallbackDispatcher(
    val opcode: Int,
    val context: Any?,
    val value: Any?,
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    // Caches a loaded typeface, or drops the request when the result may not be cached.
    private fun storeFontResult(result: Any?): Any {
        val typeface = result as TypefaceResult
        val cache = context as FontResultCache
        val request = value as FontRequest
        // Both the put and the remove happen under cache.lock, so a non-cacheable result also
        // evicts any earlier entry for the same request.
        synchronized(cache.lock) {
            val results = cache.results as ResultStore
            if (typeface.cacheable) {
                results.put(request, typeface)
            } else {
                results.remove(request)
            }
        }
        return Unit
    }

    override fun invoke(p1: Any?): Any? {
        when (opcode) {
            0 -> (p1 as AdProcessCallback).processClickVerified(context as ClickInfo, value as ClickDetails)
            1 -> {
                // p1 is the length limit; a limit of 0 returns an empty string before the text is
                // measured at all.
                val length = (p1 as Number).toInt()
                val suffix = value as String
                val text = context as String
                // Shortens the text when it does not fit together with the suffix.
                return if (length == 0) {
                    ""
                } else if (length < TextMetrics.combinedLength(text.length, 1, suffix)) {
                    // The text is trimmed, cut to at most min(length, text.length) characters,
                    // then trimmed again so that a cut landing on whitespace leaves no trailing
                    // blank.
                    val trimmed = StringOps.trim(text).toString()
                    StringOps.trim(StringOps.take(Math.min(length, text.length), trimmed)).toString()
                } else {
                    // When the text fits, suffix, ":" and the untrimmed text are joined through
                    // CommonUtils.concat.
                    CommonUtils.concat(suffix, ":", text)
                }
            }
            2 -> {
                val appContext = context as Context
                val callbacks = value as ConfigChangeListener
                // The callbacks are registered on the application context, while the returned
                // code-0 EffectDisposer is given the original context and the same callbacks.
                appContext.applicationContext.registerComponentCallbacks(callbacks)
                return EffectDisposer(0, appContext, callbacks)
            }
            3 -> {
                val registry = context as ListenerRegistry
                val listener = value as FrameCallbackListener
                // The listener is removed while registry.lock is held.
                synchronized(registry.lock) {
                    registry.listeners.remove(listener)
                }
            }
            4 -> (context as ChoreographerHolder).choreographer.removeFrameCallback(value as FrameCallbackListener)
            // The sink receives the result of p1's compute applied to the captured tracker, not p1
            // itself.
            5 -> (context as StateSink).set((p1 as ValueTracker).compute(value as ValueTracker))
            6 -> {
                val composeWrapper = p1 as AndroidComposeHost
                val wrapper = context as ViewWrapper
                with(composeWrapper.androidViewsHandler) {
                    removeView(wrapper)
                    // holderToLayoutNode.remove returns the layout node mapped to this wrapper,
                    // and that node then keys the removal from layoutNodeToHolder, so both maps
                    // drop the pair together.
                    layoutNodeToHolder.remove(holderToLayoutNode.remove(wrapper))
                }
                wrapper.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                (value as AndroidView).view = wrapper.view
                // The view is handed to the AndroidView before the wrapper's reference is cleared;
                // swapping these two lines would pass null.
                wrapper.view = null
            }
            // Same call as opcode 22; only the type that holds the argument differs.
            7 -> ScrollHelper.scheduleDragging(p1 as ScrollHelper, context as ScrollState, (value as ScrollConfig).argument)
            8 -> {
                val node = p1 as LayoutNode
                // Content is drawn first, so the modifier draws after it.
                node.drawContent()
                DrawHelpers.drawModifier(node, context as PaintSpec, value as DrawModifier, 0.0f, null, 60)
            }
            9 -> {
                val holder = context as ChannelHolder
                val registry = holder.registry
                val item = value as ChannelItem
                // The item is registered first, then a code-1 EffectDisposer over the same holder
                // and item is returned.
                registry.register(item)
                return EffectDisposer(1, holder, item)
            }
            10 -> {
                val holder = context as SubscriptionHolder
                val lock = holder.lock
                val subscriber = value as Subscriber
                synchronized(lock) {
                    holder.subscribers.remove(subscriber)
                    // activeCount is reset to 0 whenever the subscriber collection is empty after
                    // the removal, including when it was already empty.
                    if (holder.subscribers.isEmpty()) {
                        holder.activeCount.set(0)
                    }
                }
            }
            11 -> {
                // A null p1 is taken as success, and the result is read with getCompleted, which
                // throws if value has not completed.
                val error = p1 as Throwable?
                val holder = context as DeferredHolder
                if (error != null) {
                    if (error is CancellationException) {
                        holder.cancelled = true
                        val future = holder.future
                        // cancelled is set in every cancellation, but tag, future and
                        // cancellationFuture are cleared only when cancel(true) succeeds; a future
                        // that has already finished keeps them.
                        if (future != null && future.delegate.cancel(true)) {
                            holder.tag = null
                            holder.future = null
                            holder.cancellationFuture = null
                        }
                    } else {
                        // Any failure other than cancellation completes the holder exceptionally
                        // with that error.
                        holder.completeExceptionally(error)
                    }
                } else {
                    holder.complete((value as Deferred<*>).getCompleted())
                }
            }
            // The CancellationSignal is cancelled before the Job.
            12 -> {
                (context as CancellationSignal).cancel()
                (value as Job).cancel()
            }
            13 -> {
                val state = p1 as ValueState
                val holder = context as MutableStateHolder<Any?>
                // Equal states are ignored, so the callback runs once per change and never on a
                // repeated state.
                if (holder.value != state) {
                    holder.value = state
                    (value as ValueCallback).invoke(state)
                }
            }
            14 -> {
                val scope = p1 as PreferenceScope
                val holder = context as MutableStateHolder<Any?>
                // holder.value must be a Boolean here; it is stored under toggleKey, and the same
                // holder goes into the StateAction with code 6.
                val checked = holder.value as Boolean
                scope.values.put(PreferenceKeys.toggleKey, checked)
                val action = StateAction(6, value as StateProvider, holder)
                scope.set(ActionKeys.toggleAction, LabeledAction(null, action))
            }
            15 -> {
                val loader = context as FontLoader
                val request = value as FontRequest
                val typefaceLoader = loader.typefaceHolder.instance as PlatformTypefaces
                val source = request.family
                val style = request.style
                val weight = request.weight
                val typeface =
                    when (source) {
                        // A null family is treated like a ResourceSource and gets the default
                        // typeface for weight and style, an AssetSource is loaded from the asset,
                        // and any other source yields null.
                        null, is ResourceSource -> TypefaceResult(
                            typefaceLoader.createDefault(
                                weight,
                                style
                            )
                        )
                        is AssetSource -> TypefaceResult(
                            typefaceLoader.createFromAsset(
                                source,
                                weight,
                                style
                            )
                        )
                        else -> null
                    }
                return if (typeface != null) {
                    typeface
                } else {
                    // Errors.fail is reached only for unsupported sources; if it returns, the
                    // caller receives null.
                    Errors.fail("Could not load font")
                    null
                }
            }
            16 -> {
                val holder = context as ContinuationHolder
                val continuation = value as CancellableContinuation<*>
                // The continuation is removed from waiters while holder.lock is held.
                synchronized(holder.lock) {
                    (holder.waiters as ArrayList<Any?>).remove(continuation)
                }
            }
            17 -> {
                val name = p1 as String
                val dispatcher = context as PointDispatcher
                dispatcher.handler.dispatch(dispatcher, name, value as Point)
            }
            // Unit is sent only when p1 equals the file's name; trySendBlocking blocks the calling
            // thread until the channel accepts it or is closed.
            18 -> if (p1 as String? == (context as File).name) (value as ProducerScope<Unit>).trySendBlocking(Unit)
            19 -> {
                val event = p1 as MotionEvent
                val handler = value as TouchHandlerHolder
                // The down event sets the mode, 2 when the handler consumed it and 3 when it did
                // not; later events are forwarded and their result is ignored.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    (context as TouchDispatchState).dispatchMode = if (!handler.onTouchEvent(event)) 3 else 2
                } else {
                    handler.onTouchEvent(event)
                }
            }
            20 -> {
                val error = p1 as Throwable?
                val holder = context as ShutdownHolder
                val cause = value as Throwable?
                synchronized(holder.lock) {
                    // A failure other than cancellation is kept as suppressed on the shutdown cause.
                    if (cause != null && error != null && error !is CancellationException) {
                        Throwables.addSuppressed(cause, error)
                    }
                    // exception is set to cause even when cause is null, and state becomes
                    // ShutDown in the same locked block, so code holding the lock sees both
                    // together.
                    holder.exception = cause
                    holder.state.value = RunnerState.ShutDown
                }
            }
            // p1 is written first and then passed to the consumer, which is skipped when none was
            // captured.
            21 -> {
                (context as ChannelWriter).write(p1)
                (value as ConsumerCallback?)?.accept(p1)
            }
            22 -> ScrollHelper.scheduleDragging(p1 as ScrollHelper, context as ScrollState, (value as ConfigHolder).argument)
            23 -> {
                val scope = p1 as PreferenceScope
                val item = context as ListItem
                // The item is published as a one-element list, and a code-0 click action built
                // from value is set with a null first argument.
                scope.set(PropertyKeys.items, listOf(item))
                val action = ItemClickAction(value as TouchDelegateSource, 0)
                scope.set(ActionKeys.clickAction, LabeledAction(null, action))
            }
            // value maps p1, and the mapped result is what gets posted.
            24 -> (context as FlowSink).post((value as ValueMapper).apply(p1))
            25 -> {
                val parent = context as ShutdownHolder2
                val child = value as ShutdownHolder2
                // Opcodes 25 and 27 add to the parent's children or observers before returning
                // disposers 2 and 4, while 26 builds disposer 3 without registering anything.
                parent.children.add(child)
                return EffectDisposer(2, parent, child)
            }
            26 -> return EffectDisposer(3, context as ShutdownHolder2, value as ReceiverRef)
            27 -> {
                val parent = context as ShutdownHolder2
                val observer = value as StateObserver
                parent.observers.add(observer)
                return EffectDisposer(4, parent, observer)
            }
            28 -> return storeFontResult(p1)
            else -> (context as View).removeOnLayoutChangeListener(value as LayoutWatcher)
        }
        // Every branch that does not return earlier yields Unit, including the fallback that
        // removes the layout listener for any opcode outside 0 to 28.
        return Unit
    }
}
