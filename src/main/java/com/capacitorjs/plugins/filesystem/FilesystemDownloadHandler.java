/*
 * Finishes a download request. On success it may register the file with the media scanner and then
 * resolves the call with the result; on failure it rejects the call.
 */
package com.capacitorjs.plugins.filesystem;

import android.media.MediaScannerConnection;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class FilesystemDownloadHandler implements Filesystem.FilesystemDownloadCallback {

  public final FilesystemPlugin plugin;
  public final String directory;
  public final PluginCall call;

  public FilesystemDownloadHandler(FilesystemPlugin plugin, String directory, PluginCall call) {
    this.plugin = plugin;
    this.directory = directory;
    this.call = call;
  }

  @Override
  public void onSuccess(JSObject result) {
    // The media scan runs only when FilesystemPlugin.isPublicDirectory accepts the requested
    // directory; the scanned path comes from the result.
    if (FilesystemPlugin.isPublicDirectory(plugin, directory)) {
      String filePath = result.getString("path");
      // With null mime types and a null callback the scan is fire-and-forget, and resolve below
      // does not wait for it.
      MediaScannerConnection.scanFile(plugin.getContext(), new String[] { filePath }, null, null);
    }
    call.resolve(result);
  }

  @Override
  public void onError(Exception e) {
    // Both the localized message and the exception itself go into the rejection.
    call.reject("Error downloading file: " + e.getLocalizedMessage(), e);
  }
}
