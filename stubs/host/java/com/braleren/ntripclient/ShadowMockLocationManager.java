// Stand-in wiring, not the app's code: Robolectric's LocationManager ignores test providers. This
// shadow keeps them: a location set on a test provider becomes that provider's last known location.
// As on a phone, only the app chosen as mock location app (AppOps MOCK_LOCATION allowed) may use them.
package com.braleren.ntripclient;

import android.app.AppOpsManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowMockLocationManager extends ShadowLocationManager {
    private final Set<String> testProviders = new HashSet<>();

    private static void checkMockAllowed() {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        if (appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), BuildConfig.APPLICATION_ID)
                != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException(BuildConfig.APPLICATION_ID + " is not allowed to perform MOCK_LOCATION");
        }
    }

    @Implementation
    protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
                                   boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
                                   boolean supportsBearing, int powerRequirement, int accuracy) {
        checkMockAllowed();
        testProviders.add(name);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        checkMockAllowed();
        if (!testProviders.contains(provider)) throw new IllegalArgumentException("provider " + provider + " unknown");
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        checkMockAllowed();
        if (!testProviders.contains(provider)) throw new IllegalArgumentException("provider " + provider + " unknown");
        setLastKnownLocation(provider, new Location(location));
    }
}
