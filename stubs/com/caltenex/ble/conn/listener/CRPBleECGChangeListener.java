// Stand-in for the watch SDK's ECG measurement listener.
package com.caltenex.ble.conn.listener;

import java.util.Date;

public interface CRPBleECGChangeListener {
    void onECGChange(int[] ecg);

    void onMeasureComplete();

    void onTransCpmplete(Date date);

    void onFail();

    void onCancel();
}
