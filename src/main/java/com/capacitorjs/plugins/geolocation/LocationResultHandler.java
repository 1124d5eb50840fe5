/*
 * Adapts location outcomes to a plugin call. A fix is converted by GeolocationPlugin and resolved,
 * and an error message is rejected exactly as given.
 */
package com.capacitorjs.plugins.geolocation;

import android.location.Location;

import com.getcapacitor.PluginCall;

public final class LocationResultHandler implements LocationResultCallback {

  public final int kind;
  public final GeolocationPlugin plugin;
  public final PluginCall call;

  /**
   * The kind is kept as given; no value is checked or rejected here.
   */
  public LocationResultHandler(GeolocationPlugin plugin, PluginCall call, int kind) {
    this.kind = kind;
    this.plugin = plugin;
    this.call = call;
  }

  @Override
  public void success(Location result) {
    // Every kind, known or not, resolves through the same GeolocationPlugin.getJSObjectForLocation
    // conversion and error rejects with the raw message, so kind currently changes nothing.
    switch (kind) {
      case 0:
        call.resolve(GeolocationPlugin.getJSObjectForLocation(plugin, result));
        break;
      case 1:
        call.resolve(GeolocationPlugin.getJSObjectForLocation(plugin, result));
        break;
      default:
        call.resolve(GeolocationPlugin.getJSObjectForLocation(plugin, result));
    }
  }

  @Override
  public void error(String errorMessage) {
    // Rejects with the message string only, without an exception object or error code.
    switch (kind) {
      case 0:
        call.reject(errorMessage);
        break;
      case 1:
        call.reject(errorMessage);
        break;
      default:
        call.reject(errorMessage);
    }
  }
}
