/*
 * Tracks the latest fix from the network and GPS providers. getLocation registers this object for
 * updates on each enabled provider and seeds the coordinates from their last known fixes.
 * onLocationChanged overwrites both fields, and stopLocationUpdates removes the listener from
 * every provider. The getters return 0.0 until a fix arrives, so callers read 0.0, 0.0 when
 * permission is denied or no provider has a fix.
 */
package co.kr.tordeno.yogerpresso.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * The device's location from the enabled providers. Updates are requested, and the last known
 * location read, only while the location permission is granted.
 */
public class GpsInfo implements LocationListener {

    /**
     * Updates come at most once a minute (60 × 1000 ms) and only after 10 m of movement.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;
    /**
     * GPS comes last in getLocation, so its last known fix overwrites the network one when both
     * exist.
     */
    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    private final Context context;
    private final LocationManager locationManager;
    private double latitude;
    private double longitude;

    public GpsInfo(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationAvailable() {
        for (String provider : PROVIDERS) {
            // Looks only at the provider settings, not the permission, so this can be true while
            // getLocation does nothing.
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    public void getLocation() {
        // Without fine-location permission it returns silently and keeps the previous coordinates.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                // The listener is called on the calling thread's Looper, so this must run on a
                // thread that has one, such as the main thread.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    // Passing the last fix through onLocationChanged gives coordinates at once
                    // rather than after the first update.
                    onLocationChanged(last);
                }
            }
        }
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Asks the user to turn location on, and leads to the location settings. */
    public void showSettingsAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("위치 서비스 설정");
        alert.setMessage("위치 서비스가 꺼져 있습니다. 설정에서 위치 서비스를 켜시겠습니까?");
        alert.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK lets startActivity work even when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        alert.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
