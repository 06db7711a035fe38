/*
 * Returns the device's last known location without requesting fresh fixes. It prefers GPS, then
 * the network provider, then whichever enabled provider the LocationManager picks as best.
 */
package com.veldaro.moody.facilities;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

public class Locator {

    LocationManager    lm;
    Location           location;
    Criteria           criteria;

    /**
     * These are kept as fields, so if a provider check throws, the value from the previous call is
     * reused, which is false on the first call.
     */
    boolean            gps_enabled;
    boolean            network_enabled;
    public String      strPackageName;

    public Locator() {}

    public Location getLocated(Context ctx) {
        if (lm == null)
            lm = (LocationManager) ctx
                    .getSystemService(Context.LOCATION_SERVICE);

        criteria = new Criteria();
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}

        try {
            network_enabled = lm
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {}

        if (!gps_enabled && !network_enabled)
            return null;

        if (gps_enabled)
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        else
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // When the preferred provider has no cached fix, getBestProvider with enabledOnly set to
        // true chooses among enabled providers using an empty Criteria.
        if (location == null)
            location = lm.getLastKnownLocation(lm.getBestProvider(
                    criteria, true));
        return location;
    }
}
