// Stand-in for the Realtek DFU SDK task com.realsil.sdk.dfu.channel0.Channel0DfuTask, as DfuTaskFactory creates it.
package com.realsil.sdk.dfu.channel0;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;

public class Channel0DfuTask extends BaseDfuTask {
    public Channel0DfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        super(context, dfuConfig, threadCallback);
    }
}
