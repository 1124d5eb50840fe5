package com.pridatra.doctor;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import f.s0_2;

import k4.a_2;

import w3.f_2;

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
    public final DecoratedBarcodeView a() {
        setContentView(R.layout.activity_native_qr_capture);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        scaleDetector = new ScaleGestureDetector(this, new ZoomGestureListener(this));
        return barcodeView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF000000);
        getWindow().setNavigationBarColor(0xFF000000);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** 开/关硬件手电筒 */
    public static void setTorch(NativeQrCaptureActivity activity, boolean on) {
        if (activity.barcodeView == null) return;
        FlagHolder holder = new FlagHolder(on);
        // 通过相机实例下发回调
        f_2 cs = activity.barcodeView.a.a;
        if (cs != null) {
            a_2.h1();
            if (cs.f) {
                s0_2 action = new s0_2(cs, 11, holder);
                cs.a.b(action);
            }
        }
    }

}
