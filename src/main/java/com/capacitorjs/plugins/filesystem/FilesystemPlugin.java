/*
 * Exposes Filesystem's download to JavaScript as the Filesystem plugin. The implementation is
 * created in load with the plugin's context, and each download reports to a handler that holds the
 * call and its directory name.
 */
package com.capacitorjs.plugins.filesystem;

import android.os.Environment;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Filesystem")
public class FilesystemPlugin extends Plugin {

  private Filesystem implementation;

  @Override
  public void load() {
    implementation = new Filesystem(getContext());
  }

  @PluginMethod
  public void downloadFile(PluginCall call) {
    String directory = call.getString("directory", Environment.DIRECTORY_DOWNLOADS);
    implementation.downloadFile(call, bridge, new FilesystemDownloadHandler(this, directory, call));
  }

  /** Files in these directories are visible to other apps, so the media store is told of them. */
  static boolean isPublicDirectory(FilesystemPlugin plugin, String directory) {
    // Only these two names count as public; DATA, CACHE, EXTERNAL and any others give false.
    return "DOCUMENTS".equals(directory) || "EXTERNAL_STORAGE".equals(directory);
  }
}
