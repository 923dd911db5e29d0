/*
 * Runs one of several refresh actions on its target, chosen by kind. Kinds 0 and 21 to 23 call
 * refreshState, and 1 to 4 call updateState, on a MediaComponentImpl. Kinds 5 to 8 refresh a
 * StateRefresher, and 9 to 12 update a ViewUpdater. Kinds 13 to 16 give an AdPresenter its primary
 * tick, and 17 to 20 its secondary tick. Any other kind drives a CountdownView, advancing its
 * clock and reposting itself until the countdown ends. The target must be of the class its kind
 * expects, or the cast fails.
 */
package unnamed;

import android.os.SystemClock;

public final class ProgressTickRunnable implements SafeRunnable {
    public final int kind;
    public final Object target;

    public ProgressTickRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((MediaComponentImpl) this.target).refreshState();
                return;
            case 1:
                ((MediaComponentImpl) this.target).updateState();
                return;
            case 2:
                ((MediaComponentImpl) this.target).updateState();
                return;
            case 3:
                ((MediaComponentImpl) this.target).updateState();
                return;
            case 4:
                ((MediaComponentImpl) this.target).updateState();
                return;
            case 5:
                ((StateRefresher) this.target).refresh();
                return;
            case 6:
                ((StateRefresher) this.target).refresh();
                return;
            case 7:
                ((StateRefresher) this.target).refresh();
                return;
            case 8:
                ((StateRefresher) this.target).refresh();
                return;
            case 9:
                ((ViewUpdater) this.target).update();
                return;
            case 10:
                ((ViewUpdater) this.target).update();
                return;
            case 11:
                ((ViewUpdater) this.target).update();
                return;
            case 12:
                ((ViewUpdater) this.target).update();
                return;
            case 13:
                ((AdPresenter) this.target).onPrimaryTick();
                return;
            case 14:
                ((AdPresenter) this.target).onPrimaryTick();
                return;
            case 15:
                ((AdPresenter) this.target).onPrimaryTick();
                return;
            case 16:
                ((AdPresenter) this.target).onPrimaryTick();
                return;
            case 17:
                ((AdPresenter) this.target).onSecondaryTick();
                return;
            case 18:
                ((AdPresenter) this.target).onSecondaryTick();
                return;
            case 19:
                ((AdPresenter) this.target).onSecondaryTick();
                return;
            case 20:
                ((AdPresenter) this.target).onSecondaryTick();
                return;
            case 21:
                ((MediaComponentImpl) this.target).refreshState();
                return;
            case 22:
                ((MediaComponentImpl) this.target).refreshState();
                return;
            case 23:
                ((MediaComponentImpl) this.target).refreshState();
                return;
            // Elapsed time grows by the real time since the last tick only while the clock runs,
            // capped at the duration. A paused clock keeps its value, but the loop still reposts.
            default:
                CountdownView view = (CountdownView) this.target;
                CountdownClock clock = view.clock;
                if (clock.running) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    long delta = elapsedRealtime - clock.lastTickMs;
                    clock.elapsedMs = Math.min(clock.durationMs, clock.elapsedMs + delta);
                    clock.lastTickMs = elapsedRealtime;
                }
                long duration = clock.durationMs;
                long elapsed = clock.elapsedMs;
                // Seconds left round up: duration 5000 and elapsed 3200 leave 1800 ms, giving 2
                // seconds and progress 64, clamped to 0 through 100.
                int secondsLeft = (int) Math.ceil((duration - elapsed) / 1000.0);
                view.progress = RangeUtils.coerceIn(elapsed * 100.0F / duration, 0.0f, 100.0f);
                view.secondsLeft = secondsLeft;
                view.postInvalidate();
                // At the end no repost is made. The listener is called at most once, through the
                // compareAndSet on finished, and only while the view is active.
                if (clock.elapsedMs >= clock.durationMs) {
                    if (view.active.get() && view.finished.compareAndSet(false, true)) {
                        CountdownListener listener = view.listener;
                        if (listener != null) {
                            listener.onFinished();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Otherwise the same runnable is scheduled again after the view's tick interval.
                Scheduler.INSTANCE.postDelayed(this, view.tickIntervalMs);
                return;
        }
    }
}
