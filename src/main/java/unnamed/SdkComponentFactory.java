/*
 * Produces ad context objects on demand from a context supplier and a version-info supplier, with
 * the kind set at construction deciding which object create returns. Both suppliers are queried
 * anew on every create call, so each call yields a fresh object.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

public final class SdkComponentFactory implements ComponentSupplier {
    public final ContextSupplier contextProvider;
    public final int kind;
    public final VersionInfoSupplier versionProvider;

    public SdkComponentFactory(ContextSupplier contextProvider, VersionInfoSupplier versionProvider, int kind) {
        this.kind = kind;
        this.contextProvider = contextProvider;
        this.versionProvider = versionProvider;
    }

    @Override
    public final Object create() {
        // Kind 0 builds the plain context info. Any other kind also attaches the shared default
        // executor, which must be non-null or checkNotNull fails.
        switch (this.kind) {
            case 0:
                Context context = this.contextProvider.get();
                VersionInfoParcel versionInfoParcel = this.versionProvider.get();
                return new AdContextInfo(context, versionInfoParcel);
            default:
                Context context2 = this.contextProvider.get();
                VersionInfoParcel versionInfoParcel2 = this.versionProvider.get();
                AdListeningExecutor executor = AdExecutors.defaultExecutor;
                ProviderChecks.checkNotNull(executor);
                return new AdContextInfoWithExecutor(context2, versionInfoParcel2, executor);
        }
    }
}
