/*
 * Receives WeChat Pay result callbacks and reports each payment's errCode and errStr to
 * WechatAuthPlugin.resolvePay before closing. Both first launch and redelivery to the running
 * instance go through handlePayIntent, which lets the SDK dispatch to onResp.
 */
package com.pridatra.doctor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pridatra.doctor.WechatAuthPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Shared by onCreate and onNewIntent so both take the same path and the same failure
     * reporting.
     */
    public final void handlePayIntent(Intent intent) {
        try {
            IWXAPI currentApi = WechatAuthPlugin.api;
            if (currentApi == null) {
                currentApi = WXAPIFactory.createWXAPI(this, WechatAuthPlugin.APP_ID, true);
            }
            // A false result means the intent was not handled, so onResp never runs; report ERR_COMM
            // here instead. On success, onResp or onReq finishes.
            if (currentApi == null || !currentApi.handleIntent(intent, this)) {
                WechatAuthPlugin.resolvePay(BaseResp.ErrCode.ERR_COMM, "微信支付回调校验失败，请核对开放平台应用签名");
                finish();
            }
        } catch (Exception ignored) {
            // Thrown errors also report ERR_COMM, so every failure path calls resolvePay.
            WechatAuthPlugin.resolvePay(BaseResp.ErrCode.ERR_COMM, "微信支付回调处理失败");
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlePayIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent in step with the callback being handled.
        setIntent(intent);
        handlePayIntent(intent);
    }

    @Override
    public final void onReq(BaseReq req) {
        // Incoming requests close the activity without calling resolvePay.
        finish();
    }

    @Override
    public final void onResp(BaseResp resp) {
        // Only pay responses are forwarded, with the SDK's errCode passed through unchanged, so a
        // user cancel arrives as ERR_USER_CANCEL alongside the local ERR_COMM failures.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WechatAuthPlugin.resolvePay(resp.errCode, resp.errStr);
        }
        finish();
    }
}
