/*
 * Session listener whose two callbacks both default to doing nothing.
 */
package unnamed;

import android.net.Uri;

public interface SessionCallback {

    default void onSessionStartedAt(SessionInfo sessionInfo) {
    }

    default void onSessionUriUpdated(SessionInfo sessionInfo, Uri uri) {
    }
}
