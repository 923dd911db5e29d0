/*
 * Lists a user's enrolled second factors by copying them from the wrapped zzad object into a new
 * list on each call. When its field l is null the result is empty. Otherwise all phone factors
 * from l.a come first, followed by all TOTP factors from l.b.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.auth.MultiFactor;
import com.google.firebase.auth.PhoneMultiFactorInfo;
import com.google.firebase.auth.TotpMultiFactorInfo;
import com.google.firebase.auth.internal.zzad;
import com.google.firebase.auth.internal.zzbl;

import java.util.ArrayList;
import java.util.List;

public final class MultiFactorImpl extends MultiFactor {
    
    public final zzad delegate;

    public MultiFactorImpl(zzad user) {
        // A null user fails here, at construction.
        Preconditions.checkNotNull(user);
        this.delegate = user;
    }

    @Override
    public final ArrayList getEnrolledFactors() {
        zzbl enrolled = this.delegate.l;
        if (enrolled == null) {
            return new ArrayList();
        }
        ArrayList arrayList = new ArrayList();
        for (PhoneMultiFactorInfo phoneMultiFactorInfo : (List<PhoneMultiFactorInfo>) enrolled.a) {
            arrayList.add(phoneMultiFactorInfo);
        }
        for (TotpMultiFactorInfo totpMultiFactorInfo : (List<TotpMultiFactorInfo>) enrolled.b) {
            arrayList.add(totpMultiFactorInfo);
        }
        return arrayList;
    }
}
