/*
 * Passes the SDK's send-finished flag to WechatAuthPlugin, choosing the auth or pay result handler
 * by kind.
 */
package com.capacitorjs.plugins.camera;

import com.getcapacitor.PluginCall;
import com.pridatra.doctor.WechatAuthPlugin;
import com.tencent.mm.opensdk.openapi.SendReqCallback;

public final class WechatSendCallback implements PickerCallback, SendReqCallback {

  public final int kind;
  public final PluginCall call;

  public WechatSendCallback(PluginCall call, int kind) {
    this.kind = kind;
    this.call = call;
  }

  @Override
  public void onSendFinish(boolean success) {
    // Only kind 1 means auth; any other value, including unknown ones, reports a pay result.
    switch (kind) {
      case 1:
        WechatAuthPlugin.onAuthResult(call, success);
        break;
      default:
        WechatAuthPlugin.onPayResult(call, success);
    }
  }
}
