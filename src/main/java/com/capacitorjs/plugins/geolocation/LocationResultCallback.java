/*
 * Receives either one location result or an error message from Geolocation.
 */
package com.capacitorjs.plugins.geolocation;

import android.location.Location;

public interface LocationResultCallback {

  void success(Location location);

  void error(String message);
}
