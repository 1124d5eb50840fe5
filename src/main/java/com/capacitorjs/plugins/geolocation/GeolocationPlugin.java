/*
 * Exposes Geolocation to JavaScript as getCurrentPosition, watchPosition and clearWatch. Each
 * request first asks for the permission alias its accuracy needs, then continues in a permission
 * callback that accepts a coarse or a fine grant. One-shot requests try a cached fix before asking
 * the provider. Watches are kept alive and stored by callback id in watchingCalls until clearWatch
 * removes them, and results reach JavaScript as web-style Position objects built by
 * getJSObjectForLocation.
 */
package com.capacitorjs.plugins.geolocation;

import android.Manifest;
import android.location.Location;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(
    name = "Geolocation",
    permissions = {
      @Permission(strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, alias = "location"),
      @Permission(strings = { Manifest.permission.ACCESS_COARSE_LOCATION }, alias = "coarseLocation")
    })
public class GeolocationPlugin extends Plugin {

  private Geolocation implementation;
  // Keys are the kept-alive watch calls' callback ids, the same ids JavaScript passes back to
  // clearWatch as "id".
  private final Map<String, PluginCall> watchingCalls = new HashMap<>();

  @Override
  public void load() {
    implementation = new Geolocation(getContext());
  }

  @PluginMethod
  public void getCurrentPosition(PluginCall call) {
    String alias = getAlias(call);
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      requestPermissionForAlias(alias, call, "completeCurrentPosition");
    } else {
      completeCurrentPosition(call);
    }
  }

  @PermissionCallback
  private void completeCurrentPosition(PluginCall call) {
    // Both aliases contain coarse location, so this check passes whether the user granted coarse
    // only or fine as well.
    if (getPermissionState("coarseLocation") != PermissionState.GRANTED) {
      call.reject("Location permission was denied");
      return;
    }
    // A known location young enough for maximumAge answers at once.
    Location location = implementation.getLastLocation(call.getInt("maximumAge", 0));
    if (location != null) {
      call.resolve(getJSObjectForLocation(this, location));
    } else {
      implementation.sendLocation(isHighAccuracy(call), new LocationResultHandler(this, call, 0));
    }
  }

  @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
  public void watchPosition(PluginCall call) {
    // Keep-alive lets the same call be resolved on every update instead of ending after the first
    // result.
    call.setKeepAlive(true);
    String alias = getAlias(call);
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      requestPermissionForAlias(alias, call, "completeWatchPosition");
    } else {
      completeWatchPosition(call);
    }
  }

  @PermissionCallback
  private void completeWatchPosition(PluginCall call) {
    if (getPermissionState("coarseLocation") != PermissionState.GRANTED) {
      call.reject("Location permission was denied");
      return;
    }
    // timeout defaults to 10000 ms and minimumUpdateInterval to 5000 ms when JavaScript leaves
    // them out.
    implementation.requestLocationUpdates(isHighAccuracy(call), call.getInt("timeout", 10000),
        call.getInt("minimumUpdateInterval", 5000), new LocationResultHandler(this, call, 1));
    watchingCalls.put(call.getCallbackId(), call);
  }

  @PluginMethod
  public void clearWatch(PluginCall call) {
    String callbackId = call.getString("id");
    if (callbackId == null) {
      call.reject("Watch call id must be provided");
      return;
    }
    PluginCall removed = watchingCalls.remove(callbackId);
    if (removed != null) {
      removed.release(bridge);
    }
    // Updates stop only when no watch remains. An unknown id still resolves the call and just
    // skips the release.
    if (watchingCalls.isEmpty()) {
      implementation.clearLocationUpdates();
    }
    call.resolve();
  }

  /** Fine location is asked for only with enableHighAccuracy (Android 12+ lets the user grant coarse alone). */
  private String getAlias(PluginCall call) {
    // Example: on API 31 without enableHighAccuracy this returns "coarseLocation"; with the flag
    // set, or on API 30 and below, it returns "location".
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !call.getBoolean("enableHighAccuracy", false)
        ? "coarseLocation" : "location";
  }

  private boolean isHighAccuracy(PluginCall call) {
    // Asking for high accuracy is not enough, because fine permission must also be held; with a
    // coarse-only grant the lower priorities are used.
    return call.getBoolean("enableHighAccuracy", false) && getPermissionState("location") == PermissionState.GRANTED;
  }

  /** The web API's Position object. */
  static JSObject getJSObjectForLocation(GeolocationPlugin plugin, Location location) {
    JSObject coords = new JSObject();
    coords.put("latitude", location.getLatitude());
    coords.put("longitude", location.getLongitude());
    coords.put("accuracy", location.getAccuracy());
    coords.put("altitude", location.getAltitude());
    // Vertical accuracy exists only from API 26, so on older devices coords has no
    // altitudeAccuracy.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      coords.put("altitudeAccuracy", location.getVerticalAccuracyMeters());
    }
    coords.put("speed", location.getSpeed());
    coords.put("heading", location.getBearing());
    JSObject ret = new JSObject();
    // getTime is wall-clock milliseconds since the epoch, the same unit as the web timestamp.
    ret.put("timestamp", location.getTime());
    ret.put("coords", coords);
    return ret;
  }
}
