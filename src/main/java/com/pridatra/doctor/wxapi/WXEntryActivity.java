/*
 * Receives the WeChat SDK callback for login authorization and passes it to the shared API
 * instance. If the plugin has not set that instance, a new one is built for the same APP_ID. A
 * SendAuth result becomes either an auth code or an error message, handed to
 * WechatAuthPlugin.resolveAuth. The activity keeps no state of its own and closes after each
 * callback.
 */
package com.pridatra.doctor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pridatra.doctor.WechatAuthPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            // The static api may be null here; a fresh instance for WechatAuthPlugin.APP_ID is
            // made just to parse this intent.
            IWXAPI currentApi = WechatAuthPlugin.api;
            if (currentApi == null) {
                currentApi = WXAPIFactory.createWXAPI(this, WechatAuthPlugin.APP_ID, true);
            }
            // handleIntent dispatches to onReq or onResp, both of which finish this activity; an
            // intent it rejects closes it here.
            if (!currentApi.handleIntent(intent, this)) finish();
        } catch (Exception ignored) {
            finish();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this redelivered callback
        // instead of the launching one.
        setIntent(intent);
        try {
            IWXAPI currentApi = WechatAuthPlugin.api;
            if (currentApi == null) {
                currentApi = WXAPIFactory.createWXAPI(this, WechatAuthPlugin.APP_ID, true);
            }
            if (!currentApi.handleIntent(intent, this)) finish();
        } catch (Exception ignored) {
            finish();
        }
    }

    @Override
    public final void onReq(BaseReq req) {
        finish();
    }

    @Override
    public final void onResp(BaseResp resp) {
        // Only auth responses reach resolveAuth; any other type just closes the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // Success needs both ERR_OK and a non-null code; ERR_OK with a null code still takes
            // the failure branch.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && authResp.code != null) {
                WechatAuthPlugin.resolveAuth(authResp.code, null);
            } else {
                // A user cancel gets its own message; every other error code gets the generic one.
                String message = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
                        ? "已取消微信授权"
                        : "微信授权失败";
                WechatAuthPlugin.resolveAuth(null, message);
            }
        }
        finish();
    }
}
