/*
 * Scanner screen built on the ZXing embedded CaptureActivity. It supplies its own layout, paints
 * both system bars black, and feeds every touch event to a pinch detector whose listener is given
 * this activity. setTorch switches the flash on the barcodeView found in initializeContent.
 */
package com.pridatra.doctor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.band.sync.FlagHolder;
import app.band.sync.ZoomGestureListener;

/**
 * 原生扫码 Activity：双指捏合缩放 + 硬件手电筒。
 *
 * 套的是 journeyapps 的 CaptureActivity，沿用它的相机管理和条码解码。
 */
public class NativeQrCaptureActivity extends CaptureActivity {

    public DecoratedBarcodeView barcodeView;
    public ScaleGestureDetector scaleDetector;
    public float pinchScale = 1.0f;

    @Override
    public final DecoratedBarcodeView initializeContent() {
        // CaptureActivity calls this during its own onCreate, so the detector exists before the
        // first touch.
        setContentView(R.layout.activity_native_qr_capture);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        scaleDetector = new ScaleGestureDetector(this, new ZoomGestureListener(this));
        return barcodeView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // The null check covers touches that arrive before initializeContent has run.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** 开/关硬件手电筒 */
    public static void setTorch(NativeQrCaptureActivity activity, boolean on) {
        // Does nothing before the content view, and with it barcodeView, has been set up.
        if (activity.barcodeView == null) return;
        FlagHolder holder = new FlagHolder(on);
        // 相机打开时由相机线程下发
        if (holder.enabled) activity.barcodeView.setTorchOn(); else activity.barcodeView.setTorchOff();
    }

}
