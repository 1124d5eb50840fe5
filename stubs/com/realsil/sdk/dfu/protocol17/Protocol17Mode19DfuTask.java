// Stand-in for the Realtek DFU SDK task com.realsil.sdk.dfu.protocol17.Protocol17Mode19DfuTask, as DfuTaskFactory creates it.
package com.realsil.sdk.dfu.protocol17;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;

public class Protocol17Mode19DfuTask extends BaseDfuTask {
    public Protocol17Mode19DfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        super(context, dfuConfig, threadCallback);
    }
}
