/*
 * Decodes a PDF sent by the page, writes it to Downloads and resolves with its uri, file name and
 * byte size. Each rejection is posted to the main thread through PluginTask, while a success
 * resolves on the calling thread.
 */
package com.pridatra.doctor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.band.sync.PluginTask;

/** 把页面生成的处方 PDF（base64 或 data URL）保存到下载目录。 */
@CapacitorPlugin(name = "PrescriptionPdf")
public class PrescriptionPdfPlugin extends Plugin {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void save(PluginCall call) {
        String data = call.getString("base64");
        if (data == null || data.isEmpty()) { reject(call, "缺少处方 PDF"); return; }
        String name = call.getString("fileName", "prescription-" + System.currentTimeMillis());
        // The check is case-sensitive: "rx" becomes "rx.pdf", and "rx.PDF" becomes "rx.PDF.pdf".
        if (!name.endsWith(".pdf")) name += ".pdf";
        byte[] pdf = null;
        try {
            // Everything after the first comma is decoded, so a data URL loses its header; with no
            // comma, indexOf gives -1 and the whole string is decoded. Invalid base64 throws and
            // leaves pdf null.
            pdf = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException ignored) {}
        // The first five bytes must read "%PDF-". Shorter data gives a shorter string and fails
        // the comparison.
        if (pdf == null || !new String(pdf, 0, Math.min(5, pdf.length), StandardCharsets.US_ASCII).equals("%PDF-")) {
            reject(call, "处方 PDF 无法解析");
            return;
        }
        ContentResolver resolver = getContext().getContentResolver();
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // On Android 10 and up the file goes into the shared Downloads collection through
                // MediaStore, which needs no storage permission.
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } else {
                // Android 10 以下写应用自己的下载目录，无需存储权限
                uri = Uri.fromFile(new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name));
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(pdf);
            }
            JSObject res = new JSObject();
            res.put("uri", uri.toString());
            res.put("fileName", name);
            res.put("size", pdf.length);
            call.resolve(res);
        } catch (Exception e) {
            Log.e("PrescriptionPdfPlugin", "save pdf failed", e);
            reject(call, "处方 PDF 保存失败");
        }
    }

    /** 失败在主线程回给页面 */
    private static void reject(PluginCall call, String message) {
        MAIN.post(new PluginTask(message, 0, call));
    }

    public static void rejectCall(PluginCall call, String message) {
        call.reject(message);
    }
}
