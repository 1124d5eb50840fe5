// Stand-in for the watch SDK's createBond callback (its real name is not in the sources). The state is
// android.bluetooth.BluetoothDevice's BOND_BONDED or BOND_NONE.
package com.caltenex.ble.conn.callback;

public interface CRPBondCallback {
    void onBondStateChange(int bondState);
}
