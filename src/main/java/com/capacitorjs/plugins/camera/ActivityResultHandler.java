/*
 * Forwards an activity result to CameraPlugin. The kind chosen at construction decides which
 * static handler gets the untyped result and how it is cast, while plugin and call are passed
 * through unchanged.
 */
package com.capacitorjs.plugins.camera;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.getcapacitor.PluginCall;

import java.util.List;

public final class ActivityResultHandler implements ActivityResultCallback, ResultCallback {

  public final int kind;
  public final CameraPlugin plugin;
  public final PluginCall call;

  public ActivityResultHandler(CameraPlugin plugin, PluginCall call, int kind) {
    this.kind = kind;
    this.plugin = plugin;
    this.call = call;
  }

  @Override
  public void onActivityResult(Object result) {
    // Kind 0 expects a List of Uri and goes to onImagesPicked. Any other kind expects a single
    // Uri, so the result object has to match the kind or the cast throws ClassCastException.
    switch (kind) {
      case 0:
        CameraPlugin.onImagesPicked(plugin, call, (List<Uri>) result);
        break;
      default:
        CameraPlugin.onImagePicked(plugin, call, (Uri) result);
    }
  }
}
