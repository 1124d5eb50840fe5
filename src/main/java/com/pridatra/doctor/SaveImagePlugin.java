package com.pridatra.doctor;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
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

import java.io.OutputStream;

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
            call.reject("存储权限被拒绝", "STORAGE_DENIED");
        }
    }

    private void saveToGallery(PluginCall call) {
        String data = call.getString("base64");
        if (data == null || data.isEmpty()) { call.reject("缺少图片数据"); return; }
        byte[] bytes;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (IllegalArgumentException e) {
            bytes = null;
        }
        if (bytes == null || opts.outMimeType == null) { call.reject("图片数据无法解析"); return; }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, call.getString("fileName", "IMG_" + System.currentTimeMillis()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, opts.outMimeType);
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
