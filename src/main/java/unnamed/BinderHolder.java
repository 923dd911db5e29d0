/*
 * Holds a settable binder and returns that same reference from asBinder.
 */
package unnamed;

import android.os.IBinder;

public final class BinderHolder implements BinderWrapper {
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
