package com.pridatra.doctor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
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

import app.band.sync.PluginTask;

/** 把页面渲染好的处方图片（base64 或 data URL）生成单页 PDF，保存到下载目录。 */
@CapacitorPlugin(name = "PrescriptionPdf")
public class PrescriptionPdfPlugin extends Plugin {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void save(PluginCall call) {
        String data = call.getString("base64");
        if (data == null || data.isEmpty()) { reject(call, "缺少处方图片"); return; }
        String name = call.getString("fileName", "prescription-" + System.currentTimeMillis());
        if (!name.endsWith(".pdf")) name += ".pdf";
        Bitmap bmp = null;
        try {
            byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException ignored) {}
        if (bmp == null) { reject(call, "处方图片无法解析"); return; }
        // A4 宽 595pt，高度按图片比例
        int width = 595, height = Math.round(595f * bmp.getHeight() / bmp.getWidth());
        PdfDocument doc = new PdfDocument();
        ContentResolver resolver = getContext().getContentResolver();
        try {
            PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
            page.getCanvas().drawBitmap(bmp, null, new Rect(0, 0, width, height), null);
            doc.finishPage(page);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } else {
                // Android 10 以下写应用自己的下载目录，无需存储权限
                uri = Uri.fromFile(new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name));
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                doc.writeTo(out);
            }
            JSObject res = new JSObject();
            res.put("uri", uri.toString());
            res.put("fileName", name);
            call.resolve(res);
        } catch (Exception e) {
            Log.e("PrescriptionPdfPlugin", "save pdf failed", e);
            reject(call, "处方 PDF 保存失败");
        } finally {
            doc.close();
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
