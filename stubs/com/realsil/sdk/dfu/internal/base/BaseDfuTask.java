// Stand-in for the Realtek DFU SDK's com.realsil.sdk.dfu.internal.base.BaseDfuTask, the common
// type of the tasks DfuTaskFactory creates.
package com.realsil.sdk.dfu.internal.base;

import android.content.Context;

import com.realsil.sdk.dfu.model.DfuConfig;

public abstract class BaseDfuTask {
    protected BaseDfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
    }
}
