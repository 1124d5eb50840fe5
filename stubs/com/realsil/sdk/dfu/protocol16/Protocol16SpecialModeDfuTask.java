// Stand-in for the Realtek DFU SDK task com.realsil.sdk.dfu.protocol16.Protocol16SpecialModeDfuTask, as DfuTaskFactory creates it.
package com.realsil.sdk.dfu.protocol16;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;

public class Protocol16SpecialModeDfuTask extends BaseDfuTask {
    public Protocol16SpecialModeDfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        super(context, dfuConfig, threadCallback);
    }
}
