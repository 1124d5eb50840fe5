/*
 * Capacitor Camera plugin limited to choosing from the photo library. getPhoto opens the picker
 * directly or shows the bottom-sheet prompt first, and pickImages opens a multi-select picker.
 * openPhotos registers a fresh launcher for each request. onImagePicked and onImagesPicked
 * unregister that launcher, then re-encode each image through process and resolve or reject the
 * call.
 */
package com.capacitorjs.plugins.camera;

import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.FileUtils;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "Camera")
public class CameraPlugin extends Plugin {

  /**
   * The rejection message for both the dismissed prompt and an empty picker result.
   */
  private static final String USER_CANCELLED = "User cancelled photos app";
  /**
   * Makes each registry key unique: cap_activity_rq#0, then cap_activity_rq#1, and so on.
   */
  private final AtomicInteger nextRequestCode = new AtomicInteger();
  /**
   * The most recently registered launcher, which both result methods unregister.
   */
  private ActivityResultLauncher<String> launcher;

  /** From the photo library (source PHOTOS, or PROMPT: the bottom sheet first); this app takes no pictures. */
  @PluginMethod
  public void getPhoto(PluginCall call) {
    // With no source given, the prompt is shown; any other source, such as CAMERA, is reported as
    // unimplemented.
    String source = call.getString("source", "PROMPT");
    if ("PHOTOS".equals(source)) {
      openPhotos(call, false);
    } else if ("PROMPT".equals(source)) {
      CameraBottomSheetDialogFragment sheet = new CameraBottomSheetDialogFragment();
      // The prompt offers a single option, so the index that comes back is always 0 and is
      // ignored.
      sheet.setOptions(call.getString("promptLabelHeader", "Photo"),
          Collections.singletonList(call.getString("promptLabelPhoto", "From Photos")),
          index -> openPhotos(call, false), () -> call.reject(USER_CANCELLED));
      sheet.show(getActivity().getSupportFragmentManager(), "capacitorModalsActionSheet");
    } else {
      call.unimplemented("Camera source " + source + " is not supported");
    }
  }

  @PluginMethod
  public void pickImages(PluginCall call) {
    openPhotos(call, true);
  }

  @SuppressWarnings("unchecked")
  private void openPhotos(PluginCall call, boolean multiple) {
    ActivityResultRegistry registry = getActivity().getActivityResultRegistry();
    String key = "cap_activity_rq#" + nextRequestCode.getAndIncrement();
    ActivityResultHandler handler = new ActivityResultHandler(this, call, multiple ? 0 : 1);
    // Keys registered without a lifecycle must be unregistered by hand, which happens on a launch
    // failure and in both result methods.
    launcher = multiple
        ? registry.register(key, new ActivityResultContracts.GetMultipleContents(), handler)
        : registry.register(key, new ActivityResultContracts.GetContent(), handler);
    try {
      launcher.launch("image/*");
    } catch (ActivityNotFoundException ex) {
      launcher.unregister();
      call.reject("Unable to resolve photo activity");
    }
  }

  /** The single picked image (null: the picker was cancelled). */
  static void onImagePicked(CameraPlugin plugin, PluginCall call, Uri uri) {
    plugin.launcher.unregister();
    if (uri == null) {
      call.reject(USER_CANCELLED);
      return;
    }
    // The result type defaults to uri, which means a cache file.
    plugin.execute(() -> {
      try {
        call.resolve(plugin.process(call, uri, call.getString("resultType", "uri")));
      } catch (IOException ex) {
        call.reject(ex.getMessage(), ex);
      }
    });
  }

  /** The images pickImages got (empty: cancelled), each as a file. */
  static void onImagesPicked(CameraPlugin plugin, PluginCall call, List<Uri> uris) {
    plugin.launcher.unregister();
    if (uris.isEmpty()) {
      call.reject(USER_CANCELLED);
      return;
    }
    plugin.execute(() -> {
      JSArray photos = new JSArray();
      try {
        for (Uri uri : uris) {
          // Every image becomes a cache file whatever resultType says. The first failure rejects
          // the whole call, and files already written for earlier images stay in the cache.
          photos.put(plugin.process(call, uri, "uri"));
        }
      } catch (IOException ex) {
        call.reject(ex.getMessage(), ex);
        return;
      }
      JSObject ret = new JSObject();
      ret.put("photos", photos);
      call.resolve(ret);
    });
  }

  /** Re-encodes the image as JPEG at the call's quality, as base64, a data URL or a cache file. */
  private JSObject process(PluginCall call, Uri uri, String resultType) throws IOException {
    Bitmap bitmap;
    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
      bitmap = BitmapFactory.decodeStream(in);
    }
    if (bitmap == null) {
      throw new IOException("Unable to process bitmap");
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // Quality defaults to 90 and goes to Bitmap.compress, which takes 0 to 100.
    bitmap.compress(Bitmap.CompressFormat.JPEG, call.getInt("quality", 90), jpeg);
    JSObject ret = new JSObject();
    ret.put("format", "jpeg");
    if ("base64".equals(resultType) || "dataUrl".equals(resultType)) {
      String data = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
      // JSObject.put returns the object, so each branch returns ret with one extra key.
      return "base64".equals(resultType) ? ret.put("base64String", data) : ret.put("dataUrl", "data:image/jpeg;base64," + data);
    }
    // Any result type other than base64 or dataUrl, uri included, gets a generated photo_….jpeg
    // file in the cache directory.
    File file = File.createTempFile("photo_", ".jpeg", getContext().getCacheDir());
    try (OutputStream out = new FileOutputStream(file)) {
      jpeg.writeTo(out);
    }
    Uri fileUri = Uri.fromFile(file);
    ret.put("path", fileUri.toString());
    // path holds the file: URI, and webPath a form the web view can load through the bridge's
    // local URL.
    ret.put("webPath", FileUtils.getPortablePath(getContext(), bridge.getLocalUrl(), fileUri));
    return ret;
  }
}
