package com.pridatra.doctor;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.b_2;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import g3.a_2;

import k.f4;

/**
 * 原生二维码扫描插件 — 打开基于 journeyapps CaptureActivity 的自定义扫码页,
 * 返回扫码文本和码制。
 */
@CapacitorPlugin(name = "NativeQrScanner", permissions = {
        @Permission(alias = "camera", strings = "android.permission.CAMERA")
})
public class NativeQrScannerPlugin extends Plugin {

    @PluginMethod
    public void scan(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "cameraPermissionCallback");
            return;
        }
        launchScanner(call);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            android.content.Intent intent = new android.content.Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject res = new JSObject();
            res.put("opened", true);
            call.resolve(res);
        } catch (Throwable t) {
            call.reject("无法打开系统设置", "SETTINGS_UNAVAILABLE");
        }
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            launchScanner(call);
        } else {
            call.reject("相机权限被拒绝", "CAMERA_DENIED");
        }
    }

    private void launchScanner(PluginCall call) {
        try {
            a_2 integrator = new a_2(getActivity());
            // 用自定义 Activity
            integrator.d = NativeQrCaptureActivity.class;
            integrator.c = null;
            // 锁定方向，关闭提示音和条码截图
            integrator.b.put("SCAN_ORIENTATION_LOCKED", true);
            integrator.b.put("BEEP_ENABLED", false);
            integrator.b.put("BARCODE_IMAGE_ENABLED", false);
            integrator.b.put(
                "PROMPT_MESSAGE",
                "将二维码完整放入框内 · 双指可缩放"
            );
            Intent intent = integrator.a();
            startActivityForResult(call, intent, "handleScanResult");
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : "原生扫码启动失败", "SCANNER_UNAVAILABLE");
        }
    }

    @ActivityCallback
    private void handleScanResult(PluginCall call, b_2 result) {
        if (call == null) return;
        Intent intent = result.i;
        f4 scanResult;
        if (result.h == android.app.Activity.RESULT_OK) {
            String text = intent.getStringExtra("SCAN_RESULT");
            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
            byte[] rawBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTES");
            int orientationExtra = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
            Integer orientation = orientationExtra == Integer.MIN_VALUE ? null : Integer.valueOf(orientationExtra);
            String errorCorrectionLevel = intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
            String imagePath = intent.getStringExtra("SCAN_RESULT_IMAGE_PATH");
            scanResult = new f4(text, format, rawBytes, orientation, errorCorrectionLevel, imagePath, intent);
        } else {
            scanResult = new f4(intent);
        }
        String contents = (String) scanResult.b;
        if (contents == null || contents.trim().isEmpty()) {
            call.reject("已取消扫码", "SCAN_CANCELLED");
            return;
        }
        JSObject res = new JSObject();
        res.put("text", contents);
        res.put("format", scanResult.c != null ? (String) scanResult.c : "UNKNOWN");
        call.resolve(res);
    }
}
