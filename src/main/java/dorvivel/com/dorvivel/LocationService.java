/*
 * Runs as a started service that sends each location fix to the back end. onStartCommand stops the
 * service unless a LocationManager exists and fine location is granted. Otherwise it clears
 * earlier registrations, passes the first last known fix it finds to onLocationChanged, and
 * registers itself with every enabled provider. onLocationChanged reads cloud_user_id from the
 * shared preferences and posts it, with latitude, longitude and the fix time, from a new thread;
 * onDestroy removes the registrations.
 */
package dorvivel.com.dorvivel;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;

/**
 * Reports the device's location to the back end (paid accounts: MainActivity starts it once the location
 * permission is granted): the last known location at once, then each new one, at most every 15 minutes or
 * 100 metres. LocationActivity shows the last location reported.
 */
public class LocationService extends Service implements LocationListener {

    public static String PREFS_NAME = "myPrefs";
    String UPDATE_LOCATION = "https://cloud.storage-host.example/app_files/update_location.php";
    LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Clears this listener's earlier requests, so a repeated start command begins from none.
        locationManager.removeUpdates(this);
        // Providers are tried in the order returned, and the break sends only the first non-null
        // fix.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                onLocationChanged(last);
                break;
            }
        }
        for (String provider : locationManager.getProviders(true)) {
            // 15 * 60 * 1000 = 900000 ms is the minimum time, and 100 the minimum distance in
            // metres, passed for each provider.
            locationManager.requestLocationUpdates(provider, 15 * 60 * 1000, 100, this);
        }
        // START_STICKY asks the system to recreate the service if it is killed; the permission
        // check then runs again.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String cloudUserId = settings.getString("cloud_user_id", "");
        String dateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", location.getTime()).toString();

        // The network call runs off the calling thread, on one new thread per fix, and its
        // response is only printed.
        new Thread(() -> {
            JsonParser parser = new JsonParser();
            parser.request(new String[]{"userId", "latitude", "longitude", "date_time"},
                    new String[]{cloudUserId, String.valueOf(location.getLatitude()),
                            String.valueOf(location.getLongitude()), dateTime});
            System.out.println("Update Location: " + parser.makeHttpRequest(UPDATE_LOCATION));
        }).start();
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

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
