/*
 * Turns pinch gestures on the QR capture screen into torch switching through the activity's shared
 * pinchScale. Pinching out past 1.08 turns the torch on, pinching in below 0.92 turns it off, and
 * either resets the scale to 1.
 */
package app.band.sync;

import android.view.ScaleGestureDetector;

import com.pridatra.doctor.NativeQrCaptureActivity;

/** 捏合手势：累计倍率跨过阈值时按方向切换，并重置倍率 */
public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final NativeQrCaptureActivity activity;

    public ZoomGestureListener(NativeQrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onScale(ScaleGestureDetector detector) {
        NativeQrCaptureActivity a = activity;
        // Scale steps multiply together; for example, 1.05 then 1.04 gives 1.092, which is above
        // 1.08, so the torch turns on.
        a.pinchScale *= detector.getScaleFactor();
        if (a.pinchScale > 1.08f) { NativeQrCaptureActivity.setTorch(a, true); a.pinchScale = 1f; }
        else if (a.pinchScale < 0.92f) { NativeQrCaptureActivity.setTorch(a, false); a.pinchScale = 1f; }
        // Returning true makes the detector report each step relative to the last one, which the
        // multiplication above relies on.
        return true;
    }
}
