package com.capacitorjs.plugins.geolocation;

import android.location.Location;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Relays a one-shot task outcome: success goes to Geolocation.onLocationSuccess and failure to
 * Geolocation.onLocationFailure, both with the same callback.
 */
public final class LocationTaskListener implements OnFailureListener, OnSuccessListener {

  public final LocationResultCallback callback;

  public LocationTaskListener(LocationResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onSuccess(Object result) {
    Geolocation.onLocationSuccess(callback, (Location) result);
  }

  @Override
  public void onFailure(Exception e) {
    Geolocation.onLocationFailure(callback, e);
  }
}
