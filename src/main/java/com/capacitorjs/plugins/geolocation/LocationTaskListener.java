package com.capacitorjs.plugins.geolocation;

import android.location.Location;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Relays a one-shot task outcome: success goes to Geolocation.b and failure to Geolocation.a, both
 * with the same callback.
 */
public final class LocationTaskListener implements OnFailureListener, OnSuccessListener {

  public final LocationResultCallback callback;

  public LocationTaskListener(LocationResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onSuccess(Object result) {
    Geolocation.b(callback, (Location) result);
  }

  @Override
  public void onFailure(Exception e) {
    Geolocation.a(callback, e);
  }
}
