// Stand-in for the watch SDK's find-phone listener (the watch rings the phone).
package com.caltenex.ble.conn.listener;

public interface CRPFindPhoneListener {
    void onFindPhone();

    void onFindPhoneComplete();
}
