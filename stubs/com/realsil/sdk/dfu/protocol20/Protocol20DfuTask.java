// Stand-in for the Realtek DFU SDK task com.realsil.sdk.dfu.protocol20.Protocol20DfuTask, as DfuTaskFactory creates it.
package com.realsil.sdk.dfu.protocol20;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;

public class Protocol20DfuTask extends BaseDfuTask {
    public Protocol20DfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        super(context, dfuConfig, threadCallback);
    }
}
