// Stand-in for the Realtek DFU SDK task com.realsil.sdk.dfu.channel1.Channel1DfuTask, as DfuTaskFactory creates it.
package com.realsil.sdk.dfu.channel1;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;

public class Channel1DfuTask extends BaseDfuTask {
    public Channel1DfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        super(context, dfuConfig, threadCallback);
    }
}
