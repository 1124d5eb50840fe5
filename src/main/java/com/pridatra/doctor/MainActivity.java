/*
 * Hosts the Capacitor bridge as the app's main screen. Before the bridge is built it installs the
 * splash screen and crash reporting and registers the app's plugins; afterwards it draws content
 * edge to edge and configures the WebView. In debuggable builds only, it also adds a log-sharing
 * badge and a delayed prompt about the last crash. Bottom insets flow from the decor view's inset
 * listener through cacheNavigationBarHeight into safeAreaBottomCssPx, which injectSafeAreaCssVar
 * writes into the page as a CSS variable. Web capture-permission requests arrive through
 * onWebPermissionRequest, and pendingPermissionRequest holds a request while runtime permissions
 * are asked for, until onRequestPermissionsResult answers it.
 */
package com.pridatra.doctor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.util.ArrayList;

import app.band.sync.CrashReporter;
import app.band.sync.MainWebChromeClient;
import app.band.sync.PageLoadListener;

public class MainActivity extends BridgeActivity {

    /**
     * Request code that onRequestPermissionsResult checks, so that only camera and microphone
     * prompts raised for the web page resolve the pending web request.
     */
    private static final int REQ_WEB_PERMISSION = 4321;

    /** 是否为调试包 (含 LOG 角标 + 调试工具) */
    private boolean isLogBuild = false;

    /** H5 注入用的底部安全区 CSS 像素高度 — 首次有效回调前为 -1 */
    private int safeAreaBottomCssPx = -1;
    /**
     * The web request waiting on the system permission dialog. It is set only when runtime
     * permissions are missing and is cleared as soon as a matching result arrives, so it holds at
     * most one request.
     */
    private PermissionRequest pendingPermissionRequest;

    /**
     * Order matters here. The splash screen and plugins go in before super.onCreate builds the
     * bridge, and the window and WebView are configured only afterwards, because they need
     * getBridge().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ===== 在 super.onCreate 之前安装启动屏 =====
        try {
            // A failure is logged and ignored, so startup continues without the splash screen.
            SplashScreen.installSplashScreen(this);
        } catch (Throwable t) {
            Log.w("ExampleApp", "installSplashScreen failed", t);
        }

        CrashReporter.install(this);

        // ===== 注册自定义 Capacitor 插件 =====
        registerPlugin(CrpBandPlugin.class);
        registerPlugin(WechatAuthPlugin.class);
        registerPlugin(EmbeddedWebViewPlugin.class);
        registerPlugin(PrescriptionPdfPlugin.class);
            registerPlugin(SaveImagePlugin.class);
            registerPlugin(NativeQrScannerPlugin.class);

        // Creates the Capacitor bridge and its WebView; everything below relies on getBridge()
        // returning it.
        super.onCreate(savedInstanceState);

        // ===== 检测是否为调试包 =====
        isLogBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        CrashReporter.log("MainActivity.onCreate");

        // 内容绘制到系统栏下方，状态栏透明
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(w, false);
        } else {
            WindowCompat.setDecorFitsSystemWindows(w, false);
        }
        // A transparent status bar only shows through once the translucent flag is cleared and the
        // window draws system bar backgrounds itself, which the next two lines ensure.
        w.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 系统栏外观控制器，按 API 级别选择实现
        View decor = w.getDecorView();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(w, decor);
        // Light status bar appearance gives dark icons, which stay readable over light page
        // content drawn under the transparent bar.
        controller.setAppearanceLightStatusBars(true);

        // ===== 底部安全区: 监听 decorView 的 windowInsets 获取导航栏高度 =====
        setupSafeAreaInsets();

        // WebView 设置：关闭过度滚动，允许自动播放媒体
        WebView wv = getBridge().getWebView();
        WebSettings settings = wv.getSettings();
        wv.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // HTTPS 页面不加载 HTTP 资源
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // ===== Bridge/WebView 远程调试 (仅调试包，正式包绝不开启) =====
        if (isLogBuild) {
            try {
                // This switch applies to every WebView in the process, not only the bridge's; a
                // failure is just logged.
                WebView.setWebContentsDebuggingEnabled(true);
                CrashReporter.log("WebView 远程调试已开启 (chrome://inspect)");
            } catch (Throwable t) {
                Log.w("ExampleApp", "enable web debugging failed", t);
            }
        }

        // The chrome client receives this activity so it can call back into static helpers such as
        // onWebPermissionRequest.
        wv.setWebChromeClient(new MainWebChromeClient(this, getBridge()));

        // ===== 调试包: 右下角 LOG 角标 =====
        if (isLogBuild) {
            // The badge and the crash prompt exist only in debuggable builds. The prompt runs 1500
            // ms later on the main thread and checks for itself that the activity is still alive.
            setupLogOverlay();
            // 延迟检查上次崩溃
            new Handler(Looper.getMainLooper()).postDelayed(
                    this::maybeShowLastCrashDialog, 1500L);
        }
    }

    /**
     * 底部悬浮 "LOG" 角标 — 仅调试包显示 (release build 不会走到这里).
     */
    private void setupLogOverlay() {
        // The whole overlay is wrapped, so any failure only logs and the activity keeps running
        // without the badge.
        try {
            String versionName = "";
            try {
                // The label gets a " v" plus versionName suffix; if the package lookup throws, the
                // label goes without the version.
                versionName = " v" + getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;
            } catch (Throwable ignore) {}

            TextView logBtn = new TextView(this);
            logBtn.setText("LOG" + versionName + " ·分享日志");
            logBtn.setTextColor(android.graphics.Color.WHITE);
            logBtn.setTextSize(11f);
            // Padding and margins are raw pixels, not dp, so the badge's physical size changes
            // with screen density.
            logBtn.setPadding(24, 12, 24, 12);
            logBtn.setBackgroundColor(
                    android.graphics.Color.argb(150, 200, 0, 0));
            logBtn.setOnClickListener(v -> shareLatestLog());

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // 右下角
            lp.gravity = Gravity.END | Gravity.BOTTOM;
            lp.bottomMargin = 160;
            lp.rightMargin = 24;
            // addContentView layers the badge over the existing bridge content instead of
            // replacing it.
            addContentView(logBtn, lp);
        } catch (Throwable t) {
            Log.w("ExampleApp", "setupLogOverlay failed", t);
        }
    }

    /**
     * 监听 decorView 的 WindowInsets, 把底部安全区高度注入到 H5 的 --qn-safe-bottom CSS 变量.
     */
    private void setupSafeAreaInsets() {
        View decor = getWindow().getDecorView();
        // Each inset dispatch recomputes the height and pushes it to the page, then hands the
        // insets to the view's default handling so normal layout still happens.
        decor.setOnApplyWindowInsetsListener((v, insets) -> {
            cacheNavigationBarHeight(insets);
            injectSafeAreaCssVar();
            return v.onApplyWindowInsets(insets);
        });
        try {
            // Re-injection after a page load is needed because a new document loses the inline
            // style set on the old one. A failure to register only logs, and the inset listener
            // above stays active.
            getBridge().addWebViewListener(new PageLoadListener(this));
        } catch (Throwable t) {
            Log.w("ExampleApp", "底部安全区监听注册失败", t);
        }
        // Forces an inset pass now, so the listener fires once without waiting for a layout
        // change.
        decor.requestApplyInsets();
    }

    /**
     * 取导航栏与显示切口底部 inset 的较大值 (px), 按屏幕密度换算为 CSS 像素.
     */
    private void cacheNavigationBarHeight(WindowInsets insets) {
        int px;
        // API 30 and above take the larger of the navigation-bar and cutout bottom insets; older
        // versions fall back to the system-window bottom inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
            Insets cut = insets.getInsets(WindowInsets.Type.displayCutout());
            px = Math.max(nav.bottom, cut.bottom);
        } else {
            px = insets.getSystemWindowInsetBottom();
        }
        float density = getResources().getDisplayMetrics().density;
        // Example: 126 px at density 2.625 gives round(48.0) = 48 CSS px. A non-positive density
        // yields 0 rather than dividing by it, and either way the field becomes at least 0, which
        // allows injection.
        safeAreaBottomCssPx = density > 0 ? Math.round(px / density) : 0;
    }

    private void injectSafeAreaCssVar() {
        // Does nothing until the first inset callback has replaced the initial -1, and also while
        // the bridge or WebView is absent.
        if (safeAreaBottomCssPx < 0) return;
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) return;
        // For a height of 48 the script sets --qn-safe-bottom to "48px" on the root element;
        // errors inside the page are caught and swallowed.
        String js = "(function(){try{document.documentElement.style.setProperty('--qn-safe-bottom','"
                + safeAreaBottomCssPx + "px');}catch(e){}})()";
        // Posting to the WebView runs the evaluation on its UI thread, where evaluateJavascript
        // must be called, after any work already queued there.
        wv.post(() -> evaluateJs(wv, js));
    }

    /** 执行注入脚本，失败只记日志 */
    private static void evaluateJs(WebView wv, String js) {
        try {
            // The null callback means the script's return value is discarded.
            wv.evaluateJavascript(js, null);
        } catch (Throwable t) {
            Log.w("ExampleApp", "底部安全区注入失败", t);
        }
    }

    /** 供页面加载监听调用：重新注入底部安全区 CSS 变量 */
    public static void injectSafeAreaCssVarNow(MainActivity activity) {
        activity.injectSafeAreaCssVar();
    }

    /** 供 WebChromeClient 调用：处理网页的音视频采集权限请求 */
    public static void onWebPermissionRequest(MainActivity activity, PermissionRequest request) {
        activity.handleWebPermissionRequest(request);
    }

    /** 已有系统权限的资源直接授予，缺少的系统权限先向用户申请 */
    private void handleWebPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> missingPerms = new ArrayList<>();
        // Audio and video capture map to RECORD_AUDIO and CAMERA; every other resource type is
        // granted without a check.
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                if (hasSystemPerm(Manifest.permission.RECORD_AUDIO)) {
                    granted.add(resource);
                } else {
                    missingPerms.add(Manifest.permission.RECORD_AUDIO);
                }
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                if (hasSystemPerm(Manifest.permission.CAMERA)) {
                    granted.add(resource);
                } else {
                    missingPerms.add(Manifest.permission.CAMERA);
                }
            } else {
                granted.add(resource);
            }
        }
        // Example: the page asks for audio and video while only CAMERA is held, giving
        // granted=[video] and missing=[RECORD_AUDIO], so the whole request waits instead of being
        // partly granted.
        if (missingPerms.isEmpty()) {
            request.grant(granted.toArray(new String[0]));
            return;
        }
        // Runtime permissions exist only from API 23; below that, every requested resource is
        // granted as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingPermissionRequest = request;
            // The answer comes back in onRequestPermissionsResult, matched by REQ_WEB_PERMISSION.
            ActivityCompat.requestPermissions(this, missingPerms.toArray(new String[0]), REQ_WEB_PERMISSION);
        } else {
            request.grant(resources);
        }
    }

    private boolean hasSystemPerm(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** LOG 角标点击 → 分享上次崩溃日志，没有则写一份现场快照后分享 */
    private void shareLatestLog() {
        // A null file means there is no saved crash log, so a fresh snapshot is written instead.
        File logFile = CrashReporter.getLastCrashFile(this);
        if (logFile == null) {
            // 没有历史日志文件但点击了角标 → 写一份最新快照
            try {
                // The snapshot is named with a FILE_TIME timestamp. Header, app and device info,
                // breadcrumbs and recent logcat are built into one string and written in a single
                // call.
                File dir = CrashReporter.getLogDir(this);
                logFile = new File(dir, "snapshot-"
                        + CrashReporter.formatNow(CrashReporter.FILE_TIME) + ".txt");
                StringBuilder sb = new StringBuilder(4096);
                sb.append("==================== 示例App / 演示医疗 现场快照 ====================\n");
                sb.append("类型      : 主动抓取（非崩溃）\n");
                sb.append("原因      : ").append("用户点击 LOG 角标主动抓取").append('\n');
                sb.append("时间      : ").append(CrashReporter.formatNow(CrashReporter.LOG_TIME)).append('\n');
                CrashReporter.appendAppInfo(sb, this);
                CrashReporter.appendDeviceInfo(sb);
                sb.append("\n-------------------- 运行轨迹（面包屑） --------------------\n");
                // Iterates while holding the recentLogs monitor, so writers that synchronize on it
                // cannot change it mid-loop.
                synchronized (CrashReporter.recentLogs) {
                    for (String line : CrashReporter.recentLogs) {
                        sb.append(line).append('\n');
                    }
                }
                sb.append("\n-------------------- 最近 logcat --------------------\n");
                CrashReporter.appendLogcat(sb);
                CrashReporter.writeFile(logFile, sb.toString());
                CrashReporter.pruneOldCrashes(dir);
            } catch (Throwable t) {
                Log.e("ExampleAppCrash", "writeSnapshot failed", t);
                // Any failure drops the file, so the user sees the failure toast rather than a
                // share of a partly written file.
                logFile = null;
            }
        }
        if (logFile != null) {
            shareLogFile(logFile);
        } else {
            Toast.makeText(this, "日志生成失败，请确认存储权限",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void shareLogFile(File file) {
        try {
            // The file is exposed through the FileProvider with authority
            // "<package>.fileprovider". A file outside that provider's configured paths makes
            // getUriForFile throw, which ends in the catch below.
            Uri fileUri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.putExtra(Intent.EXTRA_SUBJECT, "示例App/演示医疗 诊断日志");
            // The read grant lets the app chosen in the chooser open the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "分享诊断日志"));
        } catch (Throwable t) {
            Log.e("ExampleApp", "share log failed", t);
            Toast.makeText(this, "分享失败：" + t.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** 上次异常退出检测: 有 crash 文件则提示用户是否分享 */
    private void maybeShowLastCrashDialog() {
        // Runs 1.5 s after onCreate, so the activity may already be finishing, and a dialog must
        // not be shown then.
        if (isFinishing() || isDestroyed()) return;
        File last = CrashReporter.getLastCrashFile(this);
        if (last == null) return;
        try {
            // The dialog cannot be cancelled, so the user must pick one of the two buttons, and
            // both call deleteLastCrash.
            new AlertDialog.Builder(this)
                    .setTitle("检测到上次异常退出")
                    .setMessage("已自动记录这次闪退的诊断日志。\n是否把日志发给开发者帮助定位问题？")
                    .setCancelable(false)
                    .setPositiveButton("发送日志", (d, which) -> {
                        shareLogFile(last);
                        CrashReporter.deleteLastCrash(this);
                    })
                    .setNegativeButton("忽略", (d, which) -> CrashReporter.deleteLastCrash(this))
                    .show();
        } catch (Throwable t) {
            Log.w("ExampleApp", "show crash dialog failed", t);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first so BridgeActivity still receives results for the requests it made
        // itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes, or a result with nothing pending, are ignored. The field is cleared
        // before answering, so a request is answered only once.
        if (requestCode != REQ_WEB_PERMISSION || pendingPermissionRequest == null) return;
        PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;

        java.util.ArrayList<String> granted = new java.util.ArrayList<>();
        // Permissions are rechecked instead of reading grantResults, so permissions held before
        // the dialog count too. Only the two capture types are granted here.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && hasSystemPerm(Manifest.permission.RECORD_AUDIO)) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && hasSystemPerm(Manifest.permission.CAMERA)) {
                granted.add(resource);
            }
        }
        // Example: if the user refuses both camera and microphone, nothing is granted and the
        // request is denied outright.
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }
}
