// Stand-in for the Realtek DFU SDK task com.realsil.sdk.dfu.protocol22.Protocol22DfuTask, as DfuTaskFactory creates it.
package com.realsil.sdk.dfu.protocol22;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;

public class Protocol22DfuTask extends BaseDfuTask {
    public Protocol22DfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        super(context, dfuConfig, threadCallback);
    }
}
