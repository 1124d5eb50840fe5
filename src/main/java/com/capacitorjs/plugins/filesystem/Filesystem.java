/*
 * Resolves named storage locations to files and downloads a URL into one of them. getFileObject
 * turns a path and an optional directory name into a File through getDirectory, creating the
 * directory as needed. downloadFile runs download on a one-off worker thread, which streams the
 * response body into that file, then reports back on the main thread.
 */
package com.capacitorjs.plugins.filesystem;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.plugin.util.CapacitorHttpUrlConnection;
import com.getcapacitor.plugin.util.HttpRequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Filesystem {

  private final Context context;

  public Filesystem(Context context) {
    this.context = context;
  }

  public File getDirectory(String directory) {
    // DATA and LIBRARY both map to the app's internal files directory; any other name gives null.
    switch (directory) {
      case "DOCUMENTS":
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
      case "DATA":
      case "LIBRARY":
        return context.getFilesDir();
      case "CACHE":
        return context.getCacheDir();
      case "EXTERNAL":
        return context.getExternalFilesDir(null);
      case "EXTERNAL_STORAGE":
        return Environment.getExternalStorageDirectory();
      default:
        return null;
    }
  }

  /** Without a directory the path is a file path or file: URI; an unknown directory gives null. */
  public File getFileObject(String path, String directory) {
    if (directory == null) {
      Uri u = Uri.parse(path);
      // A path with no scheme, or a file: URI, becomes its path part; any other scheme, such as
      // content:, gives null.
      return u.getScheme() == null || u.getScheme().equals("file") ? new File(u.getPath()) : null;
    }
    File dir = getDirectory(directory);
    if (dir == null) {
      return null;
    }
    // The false result of mkdirs is ignored, since it is also false when the directory already
    // exists.
    dir.mkdirs();
    return new File(dir, path);
  }

  /** Downloads on a worker thread; the callback is called on the main thread. */
  public void downloadFile(PluginCall call, Bridge bridge, FilesystemDownloadCallback callback) {
    // A new executor for each download, shut down in the finally once its single task ends.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    executor.execute(() -> {
      try {
        JSObject result = download(call, bridge);
        // Both outcomes are posted to the main looper, and any exception from download, not only
        // I/O, goes to onError.
        handler.post(() -> callback.onSuccess(result));
      } catch (Exception error) {
        handler.post(() -> callback.onError(error));
      } finally {
        executor.shutdown();
      }
    });
  }

  private JSObject download(PluginCall call, Bridge bridge) throws Exception {
    // A null File, from an unknown directory name or a non-file URI, ends the download here before
    // any connection opens.
    File file = getFileObject(call.getString("path"), call.getString("directory", Environment.DIRECTORY_DOWNLOADS));
    if (file == null) {
      throw new IllegalArgumentException("Invalid path or directory");
    }
    // The method is upper-cased with Locale.ROOT so the default locale cannot change letters such
    // as i.
    CapacitorHttpUrlConnection connection = new HttpRequestHandler.HttpURLConnectionBuilder()
        .setUrl(new URL(call.getString("url", "")))
        .setMethod(call.getString("method", "GET").toUpperCase(Locale.ROOT))
        .setHeaders(call.getObject("headers", new JSObject()))
        .setUrlParams(call.getObject("params", new JSObject()), call.getBoolean("shouldEncodeUrlParams", true))
        .setConnectTimeout(call.getInt("connectTimeout"))
        .setReadTimeout(call.getInt("readTimeout"))
        .setDisableRedirects(call.getBoolean("disableRedirects"))
        .openConnection()
        .build();
    connection.setSSLSocketFactory(bridge);
    // false truncates any existing file; if the transfer fails partway, the partial file remains.
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, false)) {
      byte[] buffer = new byte[8192];
      int len;
      // read returns -1 at the end of the stream and cannot return 0 with a non-empty buffer, so
      // the loop stops exactly at the end.
      while ((len = in.read(buffer)) > 0) {
        out.write(buffer, 0, len);
      }
    }
    JSObject ret = new JSObject();
    ret.put("path", file.getAbsolutePath());
    return ret;
  }

  public interface FilesystemDownloadCallback {

    void onSuccess(JSObject result);

    void onError(Exception error);
  }
}
