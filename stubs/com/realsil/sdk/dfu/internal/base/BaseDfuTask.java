// Stand-in for the Realtek DFU SDK's com.realsil.sdk.dfu.internal.base.BaseDfuTask, the common
// type of the tasks DfuTaskFactory creates; it keeps what the task was made with.
package com.realsil.sdk.dfu.internal.base;

import android.content.Context;

import com.realsil.sdk.dfu.model.DfuConfig;

public abstract class BaseDfuTask {
    protected final Context context;
    protected final DfuConfig dfuConfig;
    protected final DfuThreadCallback threadCallback;

    protected BaseDfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        this.context = context;
        this.dfuConfig = dfuConfig;
        this.threadCallback = threadCallback;
    }
}
