/*
 * Wraps the fused location provider to give one-shot fixes, repeating updates, and a cache lookup
 * over every LocationManager provider. sendLocation and requestLocationUpdates both check
 * unavailable() first, and on failure report its message through the caller's
 * LocationResultCallback instead of calling the provider. Priority is chosen per call from the
 * accuracy flag and whether the network provider is on. Only one update callback is held at a
 * time, and it is shared with clearLocationUpdates through the two client fields.
 */
package com.capacitorjs.plugins.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

public class Geolocation {

  private final Context context;
  private FusedLocationProviderClient fusedLocationClient;
  private LocationUpdateCallback locationCallback;

  public Geolocation(Context context) {
    this.context = context;
  }

  private LocationManager lm() {
    return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /** Null when the fused provider can be asked (Play services present, location on), else the error. */
  private String unavailable() {
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
      return "Google Play Services not available";
    }
    return LocationManagerCompat.isLocationEnabled(lm()) ? null : "location disabled";
  }

  /**
   * High accuracy wins outright. Otherwise an enabled network provider gives balanced power, and a
   * disabled one, or an exception while asking, falls back to low power.
   */
  private int priority(boolean enableHighAccuracy) {
    if (enableHighAccuracy) {
      return Priority.PRIORITY_HIGH_ACCURACY;
    }
    boolean networkEnabled = false;
    try {
      networkEnabled = lm().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception ignored) {
    }
    return networkEnabled ? Priority.PRIORITY_BALANCED_POWER_ACCURACY : Priority.PRIORITY_LOW_POWER;
  }

  @SuppressWarnings("MissingPermission")
  public void sendLocation(boolean enableHighAccuracy, LocationResultCallback resultCallback) {
    String error = unavailable();
    if (error != null) {
      resultCallback.error(error);
      return;
    }
    LocationTaskListener listener = new LocationTaskListener(resultCallback);
    LocationServices.getFusedLocationProviderClient(context)
        .getCurrentLocation(priority(enableHighAccuracy), null)
        .addOnFailureListener(listener)
        .addOnSuccessListener(listener);
  }

  @SuppressWarnings("MissingPermission")
  public void requestLocationUpdates(boolean enableHighAccuracy, int timeout, int minUpdateInterval,
      LocationResultCallback resultCallback) {
    String error = unavailable();
    if (error != null) {
      resultCallback.error(error);
      return;
    }
    // Any earlier update callback is removed first, so the fields only ever refer to the latest
    // registration.
    clearLocationUpdates();
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    // 10000 ms is the requested interval. The caller's timeout becomes the maximum batching delay
    // and minUpdateInterval the fastest rate accepted.
    LocationRequest request = new LocationRequest.Builder(10000)
        .setMaxUpdateDelayMillis(timeout)
        .setMinUpdateIntervalMillis(minUpdateInterval)
        .setPriority(priority(enableHighAccuracy))
        .build();
    locationCallback = new LocationUpdateCallback(resultCallback);
    fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
  }

  /**
   * fusedLocationClient is set whenever locationCallback is, so a non-null callback always has a
   * client to be removed from; with nothing registered this does nothing.
   */
  public void clearLocationUpdates() {
    if (locationCallback != null) {
      fusedLocationClient.removeLocationUpdates(locationCallback);
      locationCallback = null;
    }
  }

  /** The newest known location of any provider that is at most maximumAge ms old, or null. */
  @SuppressWarnings("MissingPermission")
  public Location getLastLocation(int maximumAge) {
    Location last = null;
    for (String provider : lm().getAllProviders()) {
      Location loc = lm().getLastKnownLocation(provider);
      // Age is measured in nanoseconds on the elapsed-realtime clock, so maximumAge 3000 allows
      // 3,000,000,000 ns: a fix 2 s old passes and one 4 s old does not. Among the fixes that
      // pass, the one with the latest elapsed time wins, and the long multiplication keeps large
      // ages from overflowing int.
      if (loc != null && SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos() <= maximumAge * 1000000L
          && (last == null || loc.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) {
        last = loc;
      }
    }
    return last;
  }

  static void onLocationFailure(LocationResultCallback callback, Exception e) {
    callback.error(e.getMessage());
  }

  static void onLocationSuccess(LocationResultCallback callback, Location location) {
    // A task that succeeds with no location is turned into an error, so success is only ever
    // reported with a non-null Location.
    if (location == null) {
      callback.error("location unavailable");
    } else {
      callback.success(location);
    }
  }
}
