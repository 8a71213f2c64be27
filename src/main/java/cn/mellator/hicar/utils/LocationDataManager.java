/*
 * Picks the newest last-known fix across the location providers that are enabled.
 */
package cn.mellator.hicar.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationDataManager {

    /**
     * 各定位源中最新的已知位置，没有位置或没有定位权限时返回null
     */
    public static Location getLastLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation = null;
        try {
            // getProviders(true) lists only enabled providers. With none enabled, or no fix from
            // any of them, null is returned.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The later timestamp wins. On equal times, the fix from the provider listed first
                // is kept.
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (SecurityException e) {
            // A permission failure ends the scan but keeps any fix found before it.
            DFLog.e("没有定位权限");
        }
        return lastLocation;
    }
}
