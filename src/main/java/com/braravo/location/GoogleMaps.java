/*
 * Reads GPS fixes and returns the latest one to the activity that started this one. onCreate first
 * checks the fine-location permission. It then seeds the value from the last known GPS location
 * and subscribes for further updates. Each onLocationChanged call overwrites the shared
 * coordinates field and its label. The button returns whatever value that field holds at the
 * moment it is pressed, and onDestroy ends the subscription.
 */
package com.braravo.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.braravo.R;

/**
 * Tracks the device's location and hands it back as extra "coordinates" ("lat,lng") with
 * RESULT_OK. Without the location permission, or before a fix, it returns RESULT_CANCELED. No map
 * is drawn.
 */
public class GoogleMaps extends AppCompatActivity implements LocationListener {

    private TextView locationText;
    private LocationManager locationManager;
    /**
     * Null until the first fix arrives. The button checks for null, so pressing it early sets no
     * result and the caller sees the default canceled result.
     */
    private String coordinates;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_maps);
        getSupportActionBar().setTitle("Track Location");

        locationText = findViewById(R.id.txtLocation);
        findViewById(R.id.btnUseLocation).setOnClickListener(v -> {
            if (coordinates != null) {
                setResult(RESULT_OK, new Intent().putExtra("coordinates", coordinates));
            }
            finish();
        });

        // Without permission the activity ends here, before locationManager is assigned. That is
        // why onDestroy has to test it for null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Seeding from the last known fix lets the button return a value before any new update
        // arrives. The call gives null when GPS has no stored fix.
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnown != null) {
            onLocationChanged(lastKnown);
        }
        // A minimum time of zero and a minimum distance of zero mean every fix the GPS provider
        // reports is delivered to onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The doubles are joined with a comma using Java's default string conversion, so latitude
        // 7.5 and longitude -1.25 give "7.5,-1.25".
        coordinates = location.getLatitude() + "," + location.getLongitude();
        locationText.setText(coordinates);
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
    protected void onDestroy() {
        // Removing the listener stops the manager from calling onLocationChanged on a destroyed
        // activity and its detached label.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }
}
