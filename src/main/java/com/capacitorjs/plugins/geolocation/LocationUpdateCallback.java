/*
 * Reduces each batch of location updates to one outcome for a LocationResultCallback, using only
 * the most recent location in the batch.
 */
package com.capacitorjs.plugins.geolocation;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public final class LocationUpdateCallback extends LocationCallback {

  public final LocationResultCallback callback;

  public LocationUpdateCallback(LocationResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onLocationResult(LocationResult locationResult) {
    Location location = locationResult.getLastLocation();
    // A batch with no last location is reported as an error rather than passing null to success.
    if (location == null) {
      callback.error("location unavailable");
    } else {
      callback.success(location);
    }
  }
}
