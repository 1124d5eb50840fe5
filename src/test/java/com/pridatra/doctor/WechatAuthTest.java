/*
 * Drives the WechatAuth plugin with the WeChat open SDK on a device that has no WeChat app, so
 * each reply shows what the SDK reports there. The first test checks initSdk, isInstalled, login
 * and pay. The second sets the static WechatAuthPlugin.api to a proxy that accepts every call, so
 * login stays pending until it times out or resolveAuth answers; finally puts null back so no
 * later test sees the proxy. The third builds both WeChat callback activities from an intent
 * carrying WeChat extras and checks that each one finishes.
 */
package com.pridatra.doctor;

import static com.pridatra.doctor.CrpBandPluginTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pridatra.doctor.wxapi.WXEntryActivity;
import com.pridatra.doctor.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * Init, login and pay with the real WeChat SDK and no WeChat app: what the SDK answers without it is what the page gets.
 * The SDK's classes carry no stack maps, so Robolectric instruments them (which computes the frames).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
public class WechatAuthTest {
    private static final String APP_ID = "wx5f2c1e8a9b3d4c70";
    private final WebPage page = new WebPage(System.out);

    private JSONObject call(String method, String options) throws Exception {
        return page.call("WechatAuth", method, new JSONObject(options));
    }

    @Test
    public void initLoginAndPayWithoutWechat() throws Exception {
        // Without an appId, initSdk fails before touching the SDK.
        assertEquals("缺少 appId", error(call("initSdk", "{}")));
        JSONObject status = call("initSdk", "{appId: '" + APP_ID + "'}").getJSONObject("data");
        // registerApp is refused by the SDK while WeChat is missing
        assertFalse(status.getBoolean("registered"));
        assertFalse(status.getBoolean("installed"));
        assertEquals(0, status.getInt("supportApi"));
        assertEquals("android 6.8.40", status.getString("sdkVersion"));
        assertFalse(call("isInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        assertEquals("未安装微信", error(call("login", "{}")));

        // With a partnerid but no appid, pay fails on the missing appid.
        assertEquals("支付参数缺少 appid", error(call("pay", "{partnerid: '1900000109'}")));
        // With a full set of payment fields, pay still fails because WeChat is not installed.
        assertEquals("未检测到微信，请先安装微信后再支付", error(call("pay", "{appid: '" + APP_ID
                + "', partnerid: '1900000109', prepayid: 'wx2017033010242291fcfe0db70013231072',"
                + " noncestr: '5K8264ILTKCH16CQ2502SI8ZNMTM67VS', timestamp: '1490840662', sign: 'C380BEC2BF'}")));
    }

    @Test
    public void loginWechatNeverAnswersTimesOut() throws Exception {
        call("initSdk", "{appId: '" + APP_ID + "'}");
        // WeChat is there and takes the request, but the user leaves its screen without confirming or cancelling.
        WechatAuthPlugin.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
        try {
            // A null reply means login is pending; its answer is read later through page.last.
            assertNull(call("login", "{}"));
            // Moving the clock two minutes ahead and settling delivers the timeout error to the
            // pending login.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
            page.settle();
            assertEquals("微信授权等待超时，请重试", error(page.last("login")));
            // A second login pends again, and resolveAuth with a code completes it with that code
            // in data.
            assertNull(call("login", "{}"));
            WechatAuthPlugin.resolveAuth("081abc", null);
            page.settle();
            assertEquals("081abc", page.last("login").getJSONObject("data").getString("code"));
        } finally {
            WechatAuthPlugin.api = null;
        }
    }

    @Test
    public void callbacksNotFromWechatClose() throws Exception {
        Intent forged = new Intent().putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_errcode", 0)
                .putExtra("_wxapi_sendauth_resp_token", "081abc");
        for (Class<? extends Activity> type : java.util.Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // Each activity gets its own copy of the intent; both must finish at once.
            Activity activity = Robolectric.buildActivity(type, new Intent(forged)).setup().get();
            assertTrue(type.getSimpleName(), activity.isFinishing());
        }
    }
}
