/*
 * A Capacitor plugin that lets JavaScript log in and pay through the WeChat open SDK, using one
 * static IWXAPI registered for the app id in APP_ID. initSdk and ensureApi create or re-register
 * that api. login and pay check that WeChat is installed and registered, and pay also checks the
 * supported API level. They then store the call as a kept-alive pending call and send the SDK
 * request on the UI thread. A pending call is settled by whichever clears its slot first:
 * resolveAuth or resolvePay with WeChat's answer, a failed send, or a two-minute timeout on the
 * main looper.
 */
package com.pridatra.doctor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatAuth")
public class WechatAuthPlugin extends Plugin {
    private static final String TAG = "WechatAuthPlugin";
    /**
     * Two minutes. The runnable is kept in pendingPayTimeout so that takePendingPay can cancel it
     * once the payment settles.
     */
    private static final long PAY_CALLBACK_TIMEOUT_MS = 120000L;
    /**
     * A login that WeChat never answers (the user leaves its screen) is rejected after two minutes,
     * so a new login can start.
     */
    private static final long AUTH_CALLBACK_TIMEOUT_MS = 120000L;
    /**
     * Rejections and timeouts are posted here, so they run on the main thread one after another.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set by load and read only by releaseCall, which needs a bridge to release kept-alive calls.
     */
    private static WechatAuthPlugin instance;
    /**
     * The app id last given to registerApi. While it is empty, ensureApi(null) does nothing and
     * returns false.
     */
    public static String APP_ID = "";
    public static IWXAPI api;
    /**
     * Result of the last registerApp call. It is false until registration succeeds and is reported
     * by status().
     */
    private static volatile boolean appRegistered = false;

    /**
     * At most one login is waiting for WeChat. A second login is rejected while this is non-null.
     */
    private static PluginCall pendingAuthCall;
    private static PluginCall pendingPayCall;
    /**
     * The pending pay timeout runnable, or null when no pay timeout is scheduled.
     */
    private static Runnable pendingPayTimeout;

    @Override
    public void load() { instance = this; }

    /** 初始化 SDK；appId 由前端传入。 */
    @PluginMethod
    public void initSdk(PluginCall call) {
        String openAppId = call.getString("appId", "");
        if (openAppId == null || openAppId.isEmpty()) {
            call.reject("缺少 appId");
            return;
        }
        // The registration result is not used to reject the call. The caller reads it from the
        // registered field of status().
        registerApi(openAppId);
        call.resolve(status());
    }

    /** 查询微信是否可用，不会拉起微信。 */
    @PluginMethod
    public void isInstalled(PluginCall call) {
        // With no app id passed, the stored APP_ID is reused. This only re-registers and never
        // launches WeChat.
        ensureApi(null);
        call.resolve(status());
    }

    /** 拉起微信授权；call 保持到 resolveAuth 回写、拉起失败或等待超时。 */
    @PluginMethod
    public void login(final PluginCall call) {
        // The checks run in order: SDK created, WeChat installed, then registration. Each failure
        // returns a different message.
        final boolean registered = ensureApi(null);
        if (api == null) { call.reject("微信 SDK 未初始化，请先 initSdk"); return; }
        if (!api.isWXAppInstalled()) { call.reject("未安装微信"); return; }
        if (!registered) {
            call.reject("微信 SDK 注册失败，请核对开放平台 AppID、包名和应用签名", "WECHAT_REGISTER_FAILED");
            return;
        }
        if (pendingAuthCall != null) { call.reject("微信授权正在处理中，请勿重复点击"); return; }
        // Keep-alive lets resolveAuth or a rejection settle the call long after this method has
        // returned.
        call.setKeepAlive(true);
        pendingAuthCall = call;
        // This timeout is never cancelled. It does nothing later because rejectAuthCall only acts
        // while this exact call is still pending.
        MAIN.postDelayed(() -> rejectAuthCall(call, "微信授权等待超时，请重试"), AUTH_CALLBACK_TIMEOUT_MS);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "qinuan_login";
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> sendAuthReq(call, req));
            } else {
                getContext().getApplicationContext();
                // With no activity, the request is posted to the main looper instead of the
                // activity's UI thread.
                new Handler(android.os.Looper.getMainLooper()).post(() -> sendAuthReq(call, req));
            }
        } catch (Throwable t) {
            Log.e(TAG, "wechat auth activity unavailable", t);
            // The rejection is posted to MAIN, so it runs after this method returns and only if
            // the call is still pending.
            rejectPendingAuth(call, "无法拉起微信授权，请重试");
        }
    }

    /** 拉起微信支付；call 保持到 resolvePay、发送失败或等待超时。 */
    @PluginMethod
    public void pay(final PluginCall call) {
        final String openAppId = call.getString("appid", "");
        if (openAppId == null || openAppId.isEmpty()) {
            call.reject("支付参数缺少 appid");
            return;
        }
        // An appid that differs from APP_ID re-creates and re-registers the api. That id then
        // replaces APP_ID for later logins too.
        final boolean registered = ensureApi(openAppId);
        if (api == null) { call.reject("微信 SDK 未初始化（缺 appid）"); return; }
        if (!api.isWXAppInstalled()) { call.reject("未检测到微信，请先安装微信后再支付"); return; }
        if (!registered) {
            call.reject("微信 SDK 注册失败，请核对开放平台包名和应用签名", "WECHAT_REGISTER_FAILED");
            return;
        }
        // supportApi() returns 0 when WeChat is missing or the query throws, and such a case fails
        // this check.
        if (supportApi() < com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
            call.reject("当前微信版本过低，请更新微信后再支付", "WECHAT_VERSION_TOO_LOW");
            return;
        }

        PayReq req = new PayReq();
        // After ensureApi succeeds with openAppId, APP_ID equals openAppId.
        req.appId = APP_ID;
        req.partnerId = call.getString("partnerid", "");
        req.prepayId = call.getString("prepayid", "");
        // The package field defaults to Sign=WXPay when the caller leaves it out.
        req.packageValue = call.getString("package", "Sign=WXPay");
        req.nonceStr = call.getString("noncestr", "");
        req.timeStamp = call.getString("timestamp", "");
        req.sign = call.getString("sign", "");
        // Only partnerid, prepayid and sign are checked here. Any further checks, including
        // noncestr and timestamp, are left to checkArgs.
        if (req.partnerId == null || req.partnerId.isEmpty() || req.prepayId == null || req.prepayId.isEmpty() || req.sign == null || req.sign.isEmpty()) {
            call.reject("支付参数不完整");
            return;
        }
        if (!req.checkArgs()) {
            call.reject("微信支付参数校验失败，请重新下单", "WECHAT_PAY_ARGS_INVALID");
            return;
        }
        synchronized (WechatAuthPlugin.class) {
            // Lock on the class, the same monitor that takePendingPay uses.
            if (pendingPayCall != null) { call.reject("微信支付正在拉起，请勿重复点击"); return; }
        }
        call.setKeepAlive(true);
        synchronized (WechatAuthPlugin.class) {
            pendingPayCall = call;
        }
        // The timeout is scheduled before sending, so it also covers a send that never calls back.
        schedulePayTimeout(call);
        getActivity().runOnUiThread(() -> sendPayReq(req, call));
    }


    /**
     * ok only means WeChat accepted the request. The real answer arrives through resolveAuth, so
     * only a refused send settles the call here.
     */
    private static void handleAuthResult(PluginCall call, boolean ok) {
        if (ok) return;
        rejectPendingAuth(call, "微信授权拉起失败，请核对开放平台应用签名");
    }

    private static void handlePayResult(PluginCall call, boolean ok) {
        if (ok) return;
        rejectPendingPay(call, "微信未接受支付请求，请核对开放平台包名、签名及 AppID", "WECHAT_SEND_FAILED");
    }

    /**
     * Exceptions from sendReq are logged and turned into a posted rejection with code
     * WECHAT_SEND_EXCEPTION.
     */
    private static void sendPayReq(PayReq req, PluginCall call) {
        try {
            api.sendReq(req, ok -> handlePayResult(call, ok));
        } catch (Throwable t) {
            Log.e(TAG, "wechat pay sendReq failed", t);
            rejectPendingPay(call, "拉起微信失败：" + safeMessage(t), "WECHAT_SEND_EXCEPTION");
        }
    }

    /**
     * Only the call that is still pending gets rejected. A stale timeout, or a call already
     * answered by resolveAuth, returns without effect.
     */
    private static void rejectAuthCall(PluginCall call, String message) {
        PluginCall pending;
        synchronized (WechatAuthPlugin.class) {
            pending = pendingAuthCall;
            if (pending == null || pending != call) return;
            pendingAuthCall = null;
        }
        pending.reject(message, "WECHAT_SEND_FAILED");
        releaseCall(pending);
    }

    /**
     * takePendingPay also cancels the pay timeout, so a send failure does not later fire a second
     * rejection.
     */
    private static void rejectPayCall(PluginCall call, String message, String code) {
        PluginCall pluginCall = takePendingPay(call);
        if (pluginCall == null) return;
        pluginCall.reject(message, code);
        releaseCall(pluginCall);
    }

    private static void rejectPendingAuth(final PluginCall call, final String message) {
        MAIN.post(() -> rejectAuthCall(call, message));
    }

    private static void rejectPendingPay(final PluginCall call, final String message, final String code) {
        MAIN.post(() -> rejectPayCall(call, message, code));
    }

    /**
     * Releases a kept-alive call from the bridge. Without a loaded instance or bridge it does
     * nothing, and any failure is swallowed.
     */
    private static void releaseCall(PluginCall call) {
        try {
            if (instance != null && instance.getBridge() != null) {
                call.release(instance.getBridge());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Public static entry points that let other classes drive the same send, result and reject
     * paths.
     */
    public static void launchAuth(WechatAuthPlugin plugin, PluginCall call, SendAuth.Req req) { plugin.sendAuthReq(call, req); }

    public static void launchAuthFallback(WechatAuthPlugin plugin, PluginCall call, SendAuth.Req req) { plugin.sendAuthReq(call, req); }

    public static void onAuthRejected(PluginCall call, String message) { rejectAuthCall(call, message); }

    public static void onAuthResult(PluginCall call, boolean ok) { handleAuthResult(call, ok); }

    public static void onPayResult(PluginCall call, boolean ok) { handlePayResult(call, ok); }

    /**
     * Takes whatever login is pending. A null or empty code rejects it, with a default message
     * when message is null.
     */
    public static void resolveAuth(String code, String message) {
        PluginCall call = pendingAuthCall;
        pendingAuthCall = null;
        if (call == null) return;
        if (code != null && !code.isEmpty()) {
            JSObject data = new JSObject();
            data.put("code", code);
            call.resolve(data);
        } else {
            call.reject(message == null ? "微信授权失败或已取消" : message);
        }
        releaseCall(call);
    }

    /**
     * Takes any pending pay. ERR_OK resolves {ok: true} and user cancel rejects with USER_CANCEL.
     * Any other code, say -1 with an empty errStr, rejects with PAY_FAIL and a message containing
     * (-1).
     */
    public static void resolvePay(int errCode, String errStr) {
        PluginCall call = takePendingPay(null);
        if (call == null) return;
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            JSObject data = new JSObject();
            data.put("ok", true);
            call.resolve(data);
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            call.reject("用户取消支付", "USER_CANCEL");
        } else {
            call.reject(errStr != null && !errStr.isEmpty() ? errStr : "微信支付失败(" + errCode + ")，请核对开放平台应用签名", "PAY_FAIL");
        }
        releaseCall(call);
    }

    /**
     * A null call takes any pending pay. A non-null call takes it only when it is that same call.
     * Taking it also removes the scheduled timeout.
     */
    private static synchronized PluginCall takePendingPay(PluginCall call) {
        PluginCall payCall = pendingPayCall;
        if (payCall == null) return null;
        if (call != null && payCall != call) return null;
        pendingPayCall = null;
        if (pendingPayTimeout != null) {
            MAIN.removeCallbacks(pendingPayTimeout);
            pendingPayTimeout = null;
        }
        return payCall;
    }

    /**
     * The timeout goes through rejectPendingPay and rejectPayCall, so it is ignored if the call
     * was already taken.
     */
    private static void schedulePayTimeout(final PluginCall call) {
        if (pendingPayTimeout != null) MAIN.removeCallbacks(pendingPayTimeout);
        pendingPayTimeout = () -> rejectPendingPay(call, "微信支付等待超时，请返回订单页确认支付状态", "WECHAT_PAY_TIMEOUT");
        MAIN.postDelayed(pendingPayTimeout, PAY_CALLBACK_TIMEOUT_MS);
    }

    /**
     * Always replaces APP_ID and api. A null api leaves appRegistered false.
     */
    private boolean registerApi(String openAppId) {
        APP_ID = openAppId;
        api = WXAPIFactory.createWXAPI(getContext().getApplicationContext(), openAppId, true);
        appRegistered = api != null && api.registerApp(openAppId);
        Log.i(TAG, "registerApp registered=" + appRegistered + " installed=" + (api != null && api.isWXAppInstalled()) + " supportApi=" + supportApi() + " sdk=android 6.8.40");
        return appRegistered;
    }

    /**
     * Example: with APP_ID "a", ensureApi("b") calls registerApi("b"). ensureApi(null) with an
     * existing api keeps "a" and only retries registerApp if the earlier registration failed.
     */
    private boolean ensureApi(String explicitAppId) {
        String targetAppId = explicitAppId == null || explicitAppId.isEmpty() ? APP_ID : explicitAppId;
        if (targetAppId == null || targetAppId.isEmpty()) return false;
        if (api == null || !targetAppId.equals(APP_ID)) {
            return registerApi(targetAppId);
        }
        if (!appRegistered) {
            appRegistered = api.registerApp(targetAppId);
        }
        return appRegistered;
    }

    /**
     * Falls back to a fixed text when the throwable or its message is null or empty.
     */
    private static String safeMessage(Throwable t) {
        String message = t != null ? t.getMessage() : null;
        return message == null || message.isEmpty() ? "未知错误" : message;
    }

    private void sendAuthReq(PluginCall call, SendAuth.Req req) {
        try {
            api.sendReq(req, ok -> handleAuthResult(call, ok));
        } catch (Throwable t) {
            Log.e(TAG, "wechat auth sendReq failed", t);
            rejectPendingAuth(call, "微信授权拉起失败：" + safeMessage(t));
        }
    }

    /**
     * Returns 0 when there is no api, WeChat is not installed, or the query throws.
     */
    private int supportApi() {
        try {
            return api != null && api.isWXAppInstalled() ? api.getWXAppSupportAPI() : 0;
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /**
     * ok and registered both mirror appRegistered. An install check that throws is reported as not
     * installed.
     */
    private JSObject status() {
        JSObject data = new JSObject();
        boolean installed = false;
        try {
            installed = api != null && api.isWXAppInstalled();
        } catch (Throwable ignore) {}
        data.put("ok", appRegistered);
        data.put("registered", appRegistered);
        data.put("installed", installed);
        data.put("supportApi", supportApi());
        data.put("sdkVersion", "android 6.8.40");
        return data;
    }
}
