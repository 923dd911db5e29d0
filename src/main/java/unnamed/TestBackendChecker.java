package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import co.gartelor.sdk.api.GartelorConfig;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class TestBackendChecker {
    public static final String getStoreBuildWarning(GartelorConfig config, Context context) {
        String url = config.getBackend().getUrl$sdk();
        // A null URL, or one that passes neither test, means no warning, and no package lookup is
        // made.
        if (url == null || (!StringsKt.contains(url, "gazebo", true) && !StringsKt.startsWith(url, "http://", true))) {
            return null;
        }
        // Distribution channel: 1 development, 2 test installer, 3 Play Store, 4 unknown
        int channel = 4;
        // Any exception from the package queries is swallowed and leaves channel as it was. A
        // lookup that fails before a match therefore reports UNKNOWN and still warns.
        try {
            // Any debuggable build counts as development and the installer is never consulted.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                channel = 1;
            } else {
                PackageManager pm = context.getPackageManager();
                String packageName = context.getPackageName();

                List<String> installers;
                // API 30 and up checks both the installing and the initiating package. Older
                // levels give only the single installer name, which may be null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    InstallSourceInfo info = pm.getInstallSourceInfo(packageName);
                    installers = CollectionsKt.listOf(new String[]{
                        info.getInstallingPackageName(),
                        info.getInitiatingPackageName()
                    });
                } else {
                    installers = CollectionsKt.listOf(pm.getInstallerPackageName(packageName));
                }

                if (installers.contains("com.android.vending")) {
                    channel = 3;
                } else if (!installers.isEmpty()) {
                    for (String installer : installers) {
                        if (CollectionsKt.contains(InstallerSources.TEST_INSTALLERS, installer)) {
                            channel = 2;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        String warning = "The testing backend is set in a store build, so the SDK uses production instead. Remove GartelorBackend.custom from release builds. Distribution channel: "
                + (channel != 1 ? channel != 2 ? channel != 3 ? channel != 4 ? "null" : "UNKNOWN" : "PLAY_STORE" : "TEST_INSTALLER" : "DEVELOPMENT");
        // Development and test-installer channels return null. An install by com.android.vending,
        // for example, gives channel 3 and the PLAY_STORE warning.
        if (channel != 3 && channel != 4) {
            return null;
        }
        return warning;
    }
}
