/*
 * Serves as one shared callback object for many unrelated interfaces. The type field is chosen at
 * construction, and the delegate field holds the object each callback works on. Most interface
 * methods cast delegate straight to the one class they expect, so a holder must only be called
 * through methods that match the delegate it was built with, or a ClassCastException follows. The
 * methods then, onResult, onCompleted and onFailure branch on type instead. The constructors pair
 * each type with its delegate, for example type 21 with an EngineHolder and type 6 with a list of
 * weighted items.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.auth.api.identity.SaveAccountLinkingTokenRequest;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.zzcch;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.protobuf.ByteString;
import com.google.protobuf.RopeByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import kotlinx.coroutines.CancellableContinuationImpl;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackHolder implements AdPhaseListener, BitmapTarget, FileChannelSource, ConnectionStarter, ConfigMutator, CueParser, JsonSettingsReader, RemoteCall, ItemList, Continuation, CompletionCallback, FailureCallback, VolumeListener, ResultHandler, AdTaskCallback, AdServiceCallback {
    /**
     * Selects the branch in the methods that switch on it, and being final it fixes one role for
     * the holder's whole life.
     */
    public final int type;
    /**
     * Set by every constructor except the one taking an int and a boolean, where it stays null.
     */
    public Object delegate;

    /**
     * Creates the delegate itself. Type 3 gets a new StateStore, 16 the shared DefaultValues
     * instance, 17 a ParsableBytes for parseWebvttSamples, and any other type an empty ArrayDeque
     * that pushRope uses as its stack.
     */
    public CallbackHolder(int type) {
        this.type = type;
        switch (type) {
            case 3:
                this.delegate = new StateStore(0);
                return;
            case 16:
                this.delegate = DefaultValues.INSTANCE;
                return;
            case 17:
                this.delegate = new ParsableBytes();
                return;
            default:
                this.delegate = new ArrayDeque();
                return;
        }
    }

    private final void ignoreError(Throwable ignored) {
    }

    /**
     * Logs the failure with the error flag set, then leaves recovery to the phase itself. The
     * delegate must be an AdLoadCoordinator.
     */
    @Override
    public final void onPhaseFailToLoad(AdPhase phase, AdLoadError error) {
        AdLoadCoordinator adLoader = (AdLoadCoordinator) this.delegate;
        CommonUtils.log(adLoader.log, "onAdPhaseFailToLoad (%s) - %s", true, phase, error);
        phase.handleFailure();
    }

    /**
     * Sends the stored account-linking request to the identity service. The parcel gets the
     * callback binder first and the request second, then a transaction with code 1 is made. The
     * callback wraps the task source passed in, which is how the remote result reaches the
     * caller's task. A null request fails the precondition before any parcel is obtained.
     */
    @Override
    public final void accept(Object gmsClient, Object taskSource) throws RemoteException {
        SaveAccountLinkingTokenRequest saveAccountLinkingTokenRequest = (SaveAccountLinkingTokenRequest) this.delegate;
        IdentityGmsClient client = (IdentityGmsClient) gmsClient;
        SaveTokenCallback callback = new SaveTokenCallback((TaskCompletionSource) taskSource, 1);
        IdentityServiceProxy service = (IdentityService) client.getService();
        Preconditions.checkNotNull(saveAccountLinkingTokenRequest);
        Parcel parcel = service.obtainParcel();
        parcel.writeStrongBinder(callback.asBinder());
        ParcelHelper.writeParcelable(parcel, saveAccountLinkingTokenRequest);
        service.transact(1, parcel);
    }

    /**
     * Starts a service connection only from state 1 or 2, all under the connector's lock so that
     * concurrent callers see one consistent state.
     */
    @Override
    public final ListenableFuture connectIfIdle(zzcch request) {
        FailedAdFuture failed;
        AdServiceConnector connector = (AdServiceConnector) this.delegate;
        synchronized (connector.lock) {
            int state = connector.state;
            if (state == 1 || state == 2) {
                // A connection already in progress returns the same future, so repeated calls
                // share one attempt instead of connecting twice.
                if (connector.connecting) {
                    return connector.future;
                }
                // Records state 2, the connecting flag and the request before connecting. It then
                // adds a listener that runs ConnectorRunnable kind 1 on the listener executor once
                // the future completes.
                connector.state = 2;
                connector.connecting = true;
                connector.request = request;
                connector.client.checkAvailabilityAndConnect();
                AdFuture future = connector.future;
                future.addListener(new ConnectorRunnable(connector, 1), AdExecutors.listenerExecutor);
                return future;
            }
            // Any other state gets an already-failed future carrying AdServiceException code 2.
            // The future is built inside the lock but returned after leaving it.
            failed = AdFutures.immediateFailedFuture(new AdServiceException(2));
        }
        return failed;
    }

    /**
     * Copies the text in the delegate's value holder into the entry nested in the config's
     * section, starting the entry and section builders from the current messages. Each builder
     * calls copyOnWrite before its instance is changed. The entry is built before the section and
     * the section before the config, so each outer level receives the already-updated inner
     * message.
     */
    @Override
    public final void applyConfigValue(ConfigBuilder configBuilder) {
        MessageBuilder sectionBuilder = (SectionBuilder) ((ConfigMessage) configBuilder.instance).getSection().toBuilder();
        MessageBuilder entryBuilder = (EntryBuilder) ((ConfigMessage) configBuilder.instance).getSection().getEntry().toBuilder();
        String text = ((StringValue) ((ValueSource) this.delegate).holder.value).text;
        entryBuilder.copyOnWrite();
        ((EntryMessage) entryBuilder.instance).setValue(text);
        sectionBuilder.copyOnWrite();
        ((SectionMessage) sectionBuilder.instance).setEntry((EntryMessage) entryBuilder.build());
        configBuilder.copyOnWrite();
        ((ConfigMessage) configBuilder.instance).setSection((SectionMessage) sectionBuilder.build());
    }

    /**
     * Phase start needs no handling here.
     */
    @Override
    public final void onPhaseStarted(AdPhase phase, AdLoadError error) {
    }

    /**
     * Reads an MP4 WebVTT sample from data between offset and offset+length as a run of top-level
     * boxes. Each box starts with a 4-byte size, which includes the 8-byte header, and a 4-byte
     * type. Only vttc boxes make cues; other boxes are skipped whole. All cues go out together in
     * one TimedCues.
     */
    @Override
    public final void parseWebvttSamples(int offset, int length, CueConsumer output, byte[] data) {
        ParsableBytes buffer = (ParsableBytes) this.delegate;
        buffer.reset(length + offset, data);
        buffer.setPosition(offset);
        ArrayList cues = new ArrayList();
        while (buffer.bytesLeft() > 0) {
            CommonUtils.checkArgument("Incomplete Mp4Webvtt Top Level box header found.", buffer.bytesLeft() >= 8);
            // Size minus the 8 header bytes already read leaves the body length. It is used both
            // to walk child boxes and to skip non-vttc boxes.
            int remaining = buffer.readInt() - 8;
            // 'vttc' box
            if (buffer.readInt() == 1987343459) {
                CharSequence cueText = null;
                SubtitleCueBuilder cueBuilder = null;
                int payloadSize;
                // Walks the child boxes of one vttc box. For a 40-byte vttc, remaining starts at
                // 32; a 20-byte payl child then takes 8 bytes for its header and 12 for its
                // payload, leaving 12 for further children.
                for (; remaining > 0; remaining -= payloadSize) {
                    CommonUtils.checkArgument("Incomplete vtt cue box header found.", remaining >= 8);
                    int boxSize = buffer.readInt();
                    int boxType = buffer.readInt();
                    remaining -= 8;
                    payloadSize = boxSize - 8;
                    byte[] bytes = buffer.data;
                    int position = buffer.position;
                    // Every child payload is decoded as UTF-8 and consumed before its type is
                    // checked, so unknown child types are read and discarded.
                    String payload = new String(bytes, position, payloadSize, StandardCharsets.UTF_8);
                    buffer.skipBytes(payloadSize);
                    // 'sttg' settings box
                    if (boxType == 1937011815) {
                        CueInfoBuilder cueInfo = new CueInfoBuilder();
                        CueTextParser.parseSettings(payload, cueInfo);
                        cueBuilder = cueInfo.toCueBuilder();
                    // 'payl' payload box
                    } else if (boxType == 1885436268) {
                        cueText = CueTextParser.parseCueText(null, payload.trim(), Collections.EMPTY_LIST);
                    }
                }
                // A vttc box without a payl child still yields a cue, with empty text.
                if (cueText == null) {
                    cueText = "";
                }
                SubtitleCue cue;
                // Settings from sttg shape the cue when present; otherwise the cue uses default
                // cue info with only the text set.
                if (cueBuilder != null) {
                    cueBuilder.text = cueText;
                    cueBuilder.bitmap = null;
                    cue = cueBuilder.build();
                } else {
                    CueInfoBuilder cueInfo = new CueInfoBuilder();
                    cueInfo.text = cueText;
                    cue = cueInfo.toCueBuilder().build();
                }
                cues.add(cue);
                continue;
            }
            buffer.skipBytes(remaining);
        }
        TimedCues timedCues = new TimedCues(cues, -9223372036854775807L, -9223372036854775807L);
        output.accept(timedCues);
    }

    /**
     * Adds a ByteString to the stack held in the delegate ArrayDeque, merging it with neighbours
     * that fall below the minimum length for its depth bin. Unbalanced ropes are split, and their
     * halves are pushed left then right to keep byte order. Any other unbalanced kind fails as an
     * unknown type.
     */
    public final void pushRope(ByteString piece) {
        if (piece.isBalanced()) {
            int size = piece.size();
            // A miss returns minus the insertion point minus one, which the next line turns into
            // the index of the largest table entry below size. A size between the entries at
            // indexes 4 and 5, for example, gives -6 and then 4.
            int depth = Arrays.binarySearch(RopeByteString.minLengthByDepth, size);
            if (depth < 0) {
                depth = (-(depth + 1)) - 1;
            }
            int minLength = RopeByteString.minLength(depth + 1);
            ArrayDeque stack = (ArrayDeque) this.delegate;
            // Merging starts only when the stack top is shorter than the minimum length one bin
            // above the new piece; otherwise the piece is just pushed.
            if (!stack.isEmpty() && ((ByteString) stack.peek()).size() < minLength) {
                int smallerMinLength = RopeByteString.minLength(depth);
                // Stacked pieces shorter than the piece's own bin minimum are folded into the
                // popped top first. Each popped piece goes on the left because its bytes come
                // before the newer ones.
                ByteString byteString = (ByteString) stack.pop();
                while (!stack.isEmpty() && ((ByteString) stack.peek()).size() < smallerMinLength) {
                    byteString = new RopeByteString((ByteString) stack.pop(), byteString);
                }
                RopeByteString rope = new RopeByteString(byteString, piece);
                // The result keeps absorbing stack entries until the top reaches the minimum
                // length one bin above the rope's growing total length. The merged rope is then
                // pushed.
                while (!stack.isEmpty()) {
                    int totalLength = rope.totalLength;
                    int ropeDepth = Arrays.binarySearch(RopeByteString.minLengthByDepth, totalLength);
                    if (ropeDepth < 0) {
                        ropeDepth = (-(ropeDepth + 1)) - 1;
                    }
                    if (((ByteString) stack.peek()).size() >= RopeByteString.minLength(ropeDepth + 1)) {
                        break;
                    }
                    rope = new RopeByteString((ByteString) stack.pop(), rope);
                }
                stack.push(rope);
                return;
            }
            stack.push(piece);
            return;
        }
        if (piece instanceof RopeByteString) {
            RopeByteString rope = (RopeByteString) piece;
            pushRope(rope.left);
            pushRope(rope.right);
        } else {
            Errors.failUnknownType(piece.getClass(), "Has a new type of ByteString been created? Found ");
        }
    }

    /**
     * Writes and applies the volume only when it changes, but refreshes the controller with its
     * current state on every call.
     */
    @Override
    public final void setVolume(float volume) {
        PlaybackController controller = (PlaybackController) this.delegate;
        VolumeState volumeState = controller.audio.volumeState;
        if (volumeState.volume != volume) {
            volumeState.volume = volume;
            volumeState.apply(false);
        }
        controller.refresh(controller.currentState);
    }

    /**
     * Reads from the WeightedItem list built by the float and ItemSource constructor.
     */
    @Override
    public final LayoutItem get(int index) {
        return (WeightedItem) ((ArrayList) this.delegate).get(index);
    }

    /**
     * Opens a new FileInputStream on the delegate file at each call and returns its channel. A
     * missing or unreadable file throws FileNotFoundException.
     */
    @Override
    public final FileChannel getChannel() throws FileNotFoundException {
        File file = (File) this.delegate;
        return new FileInputStream(file).getChannel();
    }

    /**
     * Logs the load, then attaches the coordinator to the phase in both argument positions and
     * gives the phase a listener adapter for it. Last, it posts AdLoaderRunnable kind 1 to the
     * main thread to announce the placeholder.
     */
    @Override
    public final void onPhaseLoaded(AdPhase phase) {
        AdLoadCoordinator adLoader = (AdLoadCoordinator) this.delegate;
        AdLogger adLog = adLoader.log;
        CommonUtils.log(adLog, "onAdPhaseLoaded (%s)", false, phase);
        phase.attach(adLoader, adLoader);
        phase.phaseListener = new PhaseListenerAdapter(adLoader);
        CommonUtils.log(adLog, "notifyPlaceholderLoaded", false);
        MainThreadPoster.post(new AdLoaderRunnable(adLoader, 1));
    }

    /**
     * Picks the transform by settings_version: 3 uses SettingsHelper(6), and any other value logs
     * an error and falls back to default values. A missing or non-integer version throws
     * JSONException. The delegate SettingsHelper is passed to whichever transform is chosen.
     */
    public final AppSettings parseSettings(JSONObject json) throws JSONException {
        SettingsTransform transform;
        int version = json.getInt("settings_version");
        if (version == 3) {
            transform = new SettingsHelper(6);
        } else {
            Log.e("FirebaseCrashlytics", "Could not determine SettingsJsonTransform for settings version " + version + ". Using default settings values.", null);
            transform = new DefaultSettingsTransform(12);
        }
        SettingsHelper helper = (SettingsHelper) this.delegate;
        return transform.buildFromJson(helper, json);
    }

    @Override
    public final void onPhaseCompleted(AdPhase phase) {
        phase.handleCompletion();
    }

    /**
     * Type 15 takes the token from the task result, checks it is non-null, and hands it with null
     * ActionCodeSettings to the FirebaseAuth instance obtained for the delegate user. Any other
     * type runs the delegate TaskHelper with the task's token.
     */
    @Override
    public final Object then(Task task) {
        switch (type) {
            case 15:
                GetTokenResult getTokenResult = (GetTokenResult) task.getResult();
                FirebaseAuth instance = FirebaseAuth.getInstance(((FirebaseUser) this.delegate).zza());
                String token = getTokenResult.getToken();
                return instance.zza((ActionCodeSettings) null, Preconditions.checkNotNull(token));
            default:
                TaskHelper helper = (TaskHelper) this.delegate;
                // A failed task does not fail the call. The error message is logged and the helper
                // runs with the placeholder token NO_RECAPTCHA, so the request proceeds without a
                // real token.
                if (!task.isSuccessful()) {
                    String message = Preconditions.checkNotNull(task.getException()).getMessage();
                    Log.e("RecaptchaCallWrapper", "Failed to get Recaptcha token, error - " + message + "\n\n Failing open with a fake token.");
                    return helper.runWithToken("NO_RECAPTCHA");
                }
                return helper.runWithToken((String) task.getResult());
        }
    }

    /**
     * Type 21 releases the holder's engine. Type 24 reports error 12 to the show callback, using
     * the exception message or a fixed fallback when it is null. Any other type dispatches the
     * delegate event to the target passed in.
     */
    @Override
    public final void onResult(Object result) {
        switch (type) {
            case 21:
                EngineReference reference = (EngineReference) result;
                zze.zza("Releasing engine reference.");
                ((EngineHolder) this.delegate).engine.release();
                break;
            case 24:
                ((ShowCallback) result).onError(TaskHelper.buildError(12, ((ShowException) this.delegate).getMessage() != null ? ((ShowException) this.delegate).getMessage() : "Internal show error.", null));
                break;
            default:
                ((EventTarget) result).dispatch((AdEvent) this.delegate);
                break;
        }
    }

    /**
     * Type 23 marks the session controller ready. Any other type marks the passed request state
     * done and tells the tracker's notifier that something changed.
     */
    @Override
    public final void onCompleted(Object result) {
        switch (type) {
            case 23:
                Void unused = (Void) result;
                ((AdSession) this.delegate).controller.setReady(true);
                return;
            default:
                ((RequestState) result).done = true;
                ((RequestTracker) this.delegate).notifier.notifyChanged();
                return;
        }
    }

    /**
     * Resumes the waiting coroutine with the loaded bitmap. onNoResult resumes it with null
     * instead, so the awaiting side must accept a null bitmap.
     */
    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        ResumableContinuation continuation = (CancellableContinuationImpl) this.delegate;
        continuation.resumeWith(bitmap);
    }

    @Override
    public final void onNoResult() {
        ResumableContinuation continuation = (CancellableContinuationImpl) this.delegate;
        continuation.resumeWith(null);
    }

    /**
     * Wraps an existing delegate under the given type. The caller must match the delegate's class
     * to the methods that will be called.
     */
    public CallbackHolder(Object delegate, int type) {
        this.type = type;
        this.delegate = delegate;
    }

    /**
     * Uses type 12 and keeps only the request as delegate, which accept later sends.
     */
    public CallbackHolder(CredentialSavingClient client, SaveAccountLinkingTokenRequest request) {
        this.type = 12;
        this.delegate = request;
    }

    /**
     * Type 21, for onResult. A null holder throws here rather than at release time.
     */
    public CallbackHolder(EngineHolder engineHolder) {
        this.type = 21;
        Objects.requireNonNull(engineHolder);
        this.delegate = engineHolder;
    }

    /**
     * Type 2; the view controller implementation is picked by API level, one class for 30 and up
     * and LegacyViewController below.
     */
    public CallbackHolder(View view) {
        this.type = 2;
        if (Build.VERSION.SDK_INT >= 30) {
            androidx.core.view.a controller = new androidx.core.view.a(view, 4);
            controller.c = view;
            this.delegate = controller;
        } else {
            this.delegate = new LegacyViewController(view, 4);
        }
    }

    /**
     * Sets the type only and leaves delegate null, so methods that dereference it fail with
     * NullPointerException.
     */
    public CallbackHolder(int type, boolean z) {
        this.type = type;
    }

    /**
     * Only type 23 reacts, marking the session controller not ready; other types ignore the
     * failure.
     */
    @Override
    public final void onFailure(Throwable th) {
        switch (this.type) {
            case 23:
                ((AdSession) this.delegate).controller.setReady(false);
                return;
        }
    }

    /**
     * Type 6; wraps source.get(index) in a WeightedItem with the same weight for each index that
     * RangeUtils.until(0, source.count()) yields, in index order.
     */
    public CallbackHolder(float weight, ItemSource source) {
        this.type = 6;
        kotlin.ranges.a until = RangeUtils.until(0, source.count());
        ArrayList items = new ArrayList(CollectionsKt.g(until));
        Iterator it = until.iterator();
        while (((RangeIterator) it).hasNext) {
            int index = ((IntIterator) it).nextInt();
            items.add(new WeightedItem(weight, source.get(index)));
        }
        this.delegate = items;
    }
}
