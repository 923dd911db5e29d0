/*
 * Receives binder calls for the callback interface named in the constructor and forwards the
 * result code to a BillingOverrideCallback.
 */
package unnamed;

import android.os.Parcel;

public final class BillingOverrideCallbackStub extends BinderStub {
    public final BillingOverrideCallback callback;

    public BillingOverrideCallbackStub(BillingOverrideCallback callback) {
        super("com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideServiceCallback", 0);
        this.callback = callback;
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
        // Only transaction code 1 is handled; any other code returns false, meaning not handled.
        if (code != 1) {
            return false;
        }
        int resultCode = data.readInt();
        BinderStub.enforceNoDataAvail(data);
        this.callback.onResult(resultCode);
        return true;
    }
}
