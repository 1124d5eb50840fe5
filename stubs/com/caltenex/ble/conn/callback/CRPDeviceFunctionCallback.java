// Stand-in for the watch SDK's supported-functions query callback (method name spelled as the SDK has it).
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.bean.CRPFunctionInfo;

public interface CRPDeviceFunctionCallback {
    void onFunctionChenge(CRPFunctionInfo info);
}
