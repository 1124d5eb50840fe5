package com.capacitorjs.plugins.filesystem;

import android.media.MediaScannerConnection;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class FilesystemDownloadHandler implements Filesystem.FilesystemDownloadCallback {

  public final FilesystemPlugin plugin;
  public final String path;
  public final PluginCall call;

  public FilesystemDownloadHandler(FilesystemPlugin plugin, String path, PluginCall call) {
    this.plugin = plugin;
    this.path = path;
    this.call = call;
  }

  @Override
  public void onSuccess(JSObject result) {
    // The media scan runs only when FilesystemPlugin.d accepts the requested path; the scanned
    // path comes from the result.
    if (FilesystemPlugin.d(plugin, path)) {
      String filePath = result.getString("path");
      // scanFile returns before scanning finishes and has no callback, so the call resolves
      // without waiting.
      MediaScannerConnection.scanFile(plugin.getContext(), new String[] { filePath }, null, null);
    }
    call.resolve(result);
  }

  @Override
  public void onError(Exception e) {
    call.reject("Error downloading file: " + e.getLocalizedMessage(), e);
  }
}
