package com.pridatra.doctor;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

/** 把页面给的图片（base64 或 data URL）存入系统相册。 */
@CapacitorPlugin(name = "SaveImage", permissions = {
        @Permission(alias = "storage", strings = Manifest.permission.WRITE_EXTERNAL_STORAGE)
})
public class SaveImagePlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        // Android 10 起写入 MediaStore 不需要存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("storage") != PermissionState.GRANTED) {
            requestPermissionForAlias("storage", call, "storagePermissionCallback");
            return;
        }
        saveToGallery(call);
    }

    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) {
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            saveToGallery(call);
        } else {
            // Denial and save errors carry the codes STORAGE_DENIED and SAVE_FAILED, while missing
            // or unreadable data is rejected without a code.
            call.reject("存储权限被拒绝", "STORAGE_DENIED");
        }
    }

    private void saveToGallery(PluginCall call) {
        String data = call.getString("base64");
        if (data == null || data.isEmpty()) { call.reject("缺少图片数据"); return; }
        byte[] bytes;
        String mimeType;
        try {
            // Only the text after the first comma is decoded, or the whole string when there is no
            // comma. Example: for "data:image/png;base64,..." the type reads "image/png", which is
            // the part after "data:" cut at the first ";" or ",".
            bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            // data URL 写明的 image/* 类型优先，否则按文件头识别 PNG/JPEG/GIF 等图片格式
            mimeType = data.startsWith("data:image/") ? data.substring(5).split("[;,]", 2)[0]
                    : URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        } catch (IllegalArgumentException | IOException e) {
            bytes = null;
            mimeType = null;
        }
        // guessContentTypeFromStream returns null for bytes it does not recognise, so raw data in
        // an unknown format fails here.
        if (bytes == null || mimeType == null || !mimeType.startsWith("image/")) { call.reject("图片数据无法解析"); return; }
        ContentValues values = new ContentValues();
        // The default name has no extension; the type comes only from MIME_TYPE.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, call.getString("fileName", "IMG_" + System.currentTimeMillis()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Below Android 10 no relative path is set, so the provider picks the folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        ContentResolver resolver = getContext().getContentResolver();
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(bytes);
            }
            JSObject res = new JSObject();
            res.put("uri", uri.toString());
            call.resolve(res);
        } catch (Exception e) {
            call.reject("保存到相册失败", "SAVE_FAILED");
        }
    }
}
