/*
 * Sets the shared failed flag when a BLE scan fails with the application-registration or
 * internal-error code. Any other failure code leaves the flag as it was, and scan results are not
 * handled here.
 */
package app.band.sync;

import android.bluetooth.le.ScanCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/** 扫描因注册失败或内部错误而失败时置位 */
public final class ScanFailureCallback extends ScanCallback {
    public final AtomicBoolean failed;
    public ScanFailureCallback(AtomicBoolean failed) {
        this.failed = failed;
    }
    @Override public void onScanFailed(int errorCode) {
        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
                || errorCode == SCAN_FAILED_INTERNAL_ERROR) {
            failed.set(true);
        }
    }
}
