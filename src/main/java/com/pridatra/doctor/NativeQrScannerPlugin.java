/*
 * Capacitor plugin that gives the web page a native QR and barcode scan. scan checks the camera
 * permission and, when it is missing, asks for it and resumes in cameraPermissionCallback.
 * launchScanner then starts NativeQrCaptureActivity through ZXing's IntentIntegrator, and
 * handleScanResult resolves the same call with the text and format. openSettings opens this app's
 * system settings page.
 */
package com.pridatra.doctor;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 原生二维码扫描插件 — 打开基于 journeyapps CaptureActivity 的自定义扫码页,
 * 返回扫码文本和码制。
 */
@CapacitorPlugin(name = "NativeQrScanner", permissions = {
        @Permission(alias = "camera", strings = Manifest.permission.CAMERA)
})
public class NativeQrScannerPlugin extends Plugin {

    @PluginMethod
    public void scan(PluginCall call) {
        // Any state other than GRANTED triggers the request, and the same call continues in
        // cameraPermissionCallback.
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
            // The call resolves with opened=true once the settings screen has started; any
            // exception rejects it with SETTINGS_UNAVAILABLE.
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
        // The state is rechecked after the dialog. A refusal rejects with CAMERA_DENIED, and the
        // page can then call openSettings.
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            launchScanner(call);
        } else {
            call.reject("相机权限被拒绝", "CAMERA_DENIED");
        }
    }

    private void launchScanner(PluginCall call) {
        try {
            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            // 用自定义 Activity
            integrator.setCaptureActivity(NativeQrCaptureActivity.class);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            // 锁定方向，关闭提示音和条码截图
            integrator.addExtra("SCAN_ORIENTATION_LOCKED", true);
            integrator.addExtra("BEEP_ENABLED", false);
            integrator.addExtra("BARCODE_IMAGE_ENABLED", false);
            integrator.addExtra(
                "PROMPT_MESSAGE",
                "将二维码完整放入框内 · 双指可缩放"
            );
            Intent intent = integrator.createScanIntent();
            // Capacitor keeps the call and hands it, with the activity result, to the method named
            // handleScanResult.
            startActivityForResult(call, intent, "handleScanResult");
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : "原生扫码启动失败", "SCANNER_UNAVAILABLE");
        }
    }

    @ActivityCallback
    private void handleScanResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve or reject.
        if (call == null) return;
        Intent intent = result.getData();
        // RESULT_OK 时读取 SCAN_RESULT 等 extra，否则为空结果
        IntentResult scanResult = IntentIntegrator.parseActivityResult(result.getResultCode(), intent);
        String contents = scanResult.getContents();
        // Back or cancel leaves contents null. Whitespace-only text is handled the same way, and
        // both reject with SCAN_CANCELLED.
        if (contents == null || contents.trim().isEmpty()) {
            call.reject("已取消扫码", "SCAN_CANCELLED");
            return;
        }
        JSObject res = new JSObject();
        res.put("text", contents);
        // The format name falls back to "UNKNOWN" when the result carries none.
        res.put("format", scanResult.getFormatName() != null ? scanResult.getFormatName() : "UNKNOWN");
        call.resolve(res);
    }
}
