// Stand-in for the Realtek DFU SDK's com.realsil.sdk.dfu.internal.base.DfuThreadCallback, the
// callback a DFU task reports to (no member is used here).
package com.realsil.sdk.dfu.internal.base;

public interface DfuThreadCallback {
}
