// Stand-in for the Realtek DFU SDK task com.realsil.sdk.dfu.protocol19.Protocol19Mode16DfuTask, as DfuTaskFactory creates it.
package com.realsil.sdk.dfu.protocol19;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;

public class Protocol19Mode16DfuTask extends BaseDfuTask {
    public Protocol19Mode16DfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        super(context, dfuConfig, threadCallback);
    }
}
