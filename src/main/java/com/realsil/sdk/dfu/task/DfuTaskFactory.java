/*
 * Builds the concrete DFU task for a DfuConfig by branching first on its protocol type, then on
 * its OTA work mode, and in two branches on its channel type. Protocol types 16 through 22 each
 * map to their own family of tasks, while any other protocol type falls through to a channel-based
 * choice among channel 0, 1 and 2 tasks. Every task gets the same context, config and thread
 * callback, and since the result may be null, callers must check it before starting a task.
 */
package com.realsil.sdk.dfu.task;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.channel0.Channel0DfuTask;
import com.realsil.sdk.dfu.channel0.Channel0Mode16DfuTask;
import com.realsil.sdk.dfu.channel0.Channel0Mode17DfuTask;
import com.realsil.sdk.dfu.channel0.Channel0Mode18DfuTask;
import com.realsil.sdk.dfu.channel1.Channel1DfuTask;
import com.realsil.sdk.dfu.channel2.Channel2DfuTask;
import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.protocol16.Protocol16DfuTask;
import com.realsil.sdk.dfu.protocol16.Protocol16SpecialModeDfuTask;
import com.realsil.sdk.dfu.protocol17.Protocol17DfuTask;
import com.realsil.sdk.dfu.protocol17.Protocol17Mode19DfuTask;
import com.realsil.sdk.dfu.protocol17.Protocol17Mode21DfuTask;
import com.realsil.sdk.dfu.protocol17.Protocol17Mode23DfuTask;
import com.realsil.sdk.dfu.protocol18.Protocol18DfuTask;
import com.realsil.sdk.dfu.protocol18.Protocol18Mode16DfuTask;
import com.realsil.sdk.dfu.protocol19.Protocol19DfuTask;
import com.realsil.sdk.dfu.protocol19.Protocol19Mode16DfuTask;
import com.realsil.sdk.dfu.protocol20.Protocol20DfuTask;
import com.realsil.sdk.dfu.protocol20.Protocol20Mode16DfuTask;
import com.realsil.sdk.dfu.protocol21.Protocol21DfuTask;
import com.realsil.sdk.dfu.protocol21.Protocol21Mode16DfuTask;
import com.realsil.sdk.dfu.protocol22.Protocol22DfuTask;
import com.realsil.sdk.dfu.protocol22.Protocol22Mode16DfuTask;

/**
 * Holds only a static method, so no instance is needed, and being abstract it cannot be
 * instantiated directly.
 */
public abstract class DfuTaskFactory {
    /**
     * Picks the DFU task implementation for the configured protocol type,
     * OTA work mode and channel type. Returns null for an unsupported channel.
     */
    public static BaseDfuTask createTask(Context context, DfuConfig dfuConfig,
                                         DfuThreadCallback threadCallback) {
        // Logs the whole config before any branching, so the values that decided the choice appear
        // in the verbose log; a null dfuConfig fails here with a NullPointerException.
        ZLogger.v("dfuTask:" + dfuConfig.toString());
        // For protocol 16, modes 16, 21 and 23 share one special-mode task, and every other mode,
        // including 0, gets the plain task; for example, mode 21 yields
        // Protocol16SpecialModeDfuTask.
        if (dfuConfig.getProtocolType() == 16) {
            if (dfuConfig.getOtaWorkMode() == 16
                    || dfuConfig.getOtaWorkMode() == 21
                    || dfuConfig.getOtaWorkMode() == 23) {
                return new Protocol16SpecialModeDfuTask(context, dfuConfig,
                        threadCallback);
            } else {
                return new Protocol16DfuTask(context, dfuConfig,
                        threadCallback);
            }
        } else if (dfuConfig.getProtocolType() == 20) {
            // Protocols 20, 21, 22 and 18 follow the same pattern: only mode 16 has a dedicated
            // task, and any other mode falls back to the protocol's base task.
            if (dfuConfig.getOtaWorkMode() == 16) {
                return new Protocol20Mode16DfuTask(context, dfuConfig,
                        threadCallback);
            } else {
                return new Protocol20DfuTask(context, dfuConfig,
                        threadCallback);
            }
        } else if (dfuConfig.getProtocolType() == 21) {
            if (dfuConfig.getOtaWorkMode() == 16) {
                return new Protocol21Mode16DfuTask(context, dfuConfig,
                        threadCallback);
            } else {
                return new Protocol21DfuTask(context, dfuConfig,
                        threadCallback);
            }
        } else if (dfuConfig.getProtocolType() == 17) {
            // Protocol 17 is the only protocol branch that also checks the channel type, and it
            // accepts only channel 1; within it, modes 19, 21 and 23 have dedicated tasks and
            // other modes use Protocol17DfuTask.
            if (dfuConfig.getChannelType() == 1) {
                if (dfuConfig.getOtaWorkMode() == 19) {
                    return new Protocol17Mode19DfuTask(context, dfuConfig, threadCallback);
                } else if (dfuConfig.getOtaWorkMode() == 21) {
                    return new Protocol17Mode21DfuTask(context, dfuConfig, threadCallback);
                } else if (dfuConfig.getOtaWorkMode() == 23) {
                    return new Protocol17Mode23DfuTask(context, dfuConfig, threadCallback);
                } else {
                    return new Protocol17DfuTask(context, dfuConfig, threadCallback);
                }
            } else {
                // No return follows this log, so control leaves the if chain and reaches the final
                // return null.
                ZLogger.d("unknown channel:" + dfuConfig.getChannelType());
            }
        } else if (dfuConfig.getProtocolType() == 22) {
            if (dfuConfig.getOtaWorkMode() == 16) {
                return new Protocol22Mode16DfuTask(context, dfuConfig,
                        threadCallback);
            } else {
                return new Protocol22DfuTask(context, dfuConfig,
                        threadCallback);
            }
        } else if (dfuConfig.getProtocolType() == 18) {
            if (dfuConfig.getOtaWorkMode() == 16) {
                return new Protocol18Mode16DfuTask(context, dfuConfig,
                        threadCallback);
            } else {
                return new Protocol18DfuTask(context, dfuConfig,
                        threadCallback);
            }
        } else if (dfuConfig.getProtocolType() == 19) {
            // Mode 0 and any mode other than 16 both yield Protocol19DfuTask; for example, mode 17
            // takes the last else and gets the base task.
            if (dfuConfig.getOtaWorkMode() == 0) {
                return new Protocol19DfuTask(context, dfuConfig,
                        threadCallback);
            } else if (dfuConfig.getOtaWorkMode() == 16) {
                return new Protocol19Mode16DfuTask(context, dfuConfig,
                        threadCallback);
            } else {
                return new Protocol19DfuTask(context, dfuConfig,
                        threadCallback);
            }
        } else {
            // Reached for any protocol type outside 16 to 22, such as 0, where the channel type
            // decides; channel 0 also looks at the work mode, while channels 1 and 2 ignore it.
            if (dfuConfig.getChannelType() == 0) {
                if (dfuConfig.getOtaWorkMode() == 0) {
                    return new Channel0DfuTask(context, dfuConfig,
                            threadCallback);
                } else if (dfuConfig.getOtaWorkMode() == 17) {
                    return new Channel0Mode17DfuTask(context, dfuConfig,
                            threadCallback);
                } else if (dfuConfig.getOtaWorkMode() == 16) {
                    return new Channel0Mode16DfuTask(context, dfuConfig,
                            threadCallback);
                } else if (dfuConfig.getOtaWorkMode() == 18) {
                    return new Channel0Mode18DfuTask(context, dfuConfig,
                            threadCallback);
                } else {
                    // Unlisted modes on channel 0 reuse the mode 0 task rather than failing, so
                    // mode 19 here yields Channel0DfuTask.
                    return new Channel0DfuTask(context, dfuConfig,
                            threadCallback);
                }
            } else if (dfuConfig.getChannelType() == 1) {
                return new Channel1DfuTask(context, dfuConfig,
                        threadCallback);
            } else if (dfuConfig.getChannelType() == 2) {
                return new Channel2DfuTask(context, dfuConfig,
                        threadCallback);
            } else {
                // A channel type other than 0, 1 or 2, for example 3, only logs and then falls
                // through to return null.
                ZLogger.d("unknown channel:" + dfuConfig.getChannelType());
            }
        }

        // Reached only from the two unknown-channel cases, protocol 17 with a channel other than 1
        // or the fallback protocols with a channel outside 0 to 2, because every other branch
        // returns a task.
        return null;
    }
}
