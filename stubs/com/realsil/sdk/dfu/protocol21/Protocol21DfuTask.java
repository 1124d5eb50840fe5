// Stand-in for the Realtek DFU SDK task com.realsil.sdk.dfu.protocol21.Protocol21DfuTask, as DfuTaskFactory creates it.
package com.realsil.sdk.dfu.protocol21;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;

public class Protocol21DfuTask extends BaseDfuTask {
    public Protocol21DfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        super(context, dfuConfig, threadCallback);
    }
}
