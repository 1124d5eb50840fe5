// Stand-in for the watch SDK's goal-steps query callback.
package com.caltenex.ble.conn.callback;

public interface CRPDeviceGoalStepCallback {
    void onGoalStep(int steps);
}
