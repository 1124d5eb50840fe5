/*
 * Drives MainActivity and its Capacitor bridge under Robolectric from JSON session lines, acting
 * as the web page. started builds the activity once and takes the bridge's androidBridge message
 * handler; call posts a message to it, then settle runs the loopers until quiet while record turns
 * each fromNative script into an entry of replies. Host lines change the simulated environment or
 * act on views, dialogs, intents and SDK classes, and most of them settle afterwards. A null
 * activity means the app has not started, and replies and scripts grow for the whole run. advance
 * moves the shadow clock so delayed replies arrive and can be read with last.
 */
package com.pridatra.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltenex.ble.sim.SimulatedWatch;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays the web page this repo lacks: each JSON line of a session is a plugin call sent through Capacitor's own
 * message handler (as native-bridge.js does), or the host's part (clock, permissions, radios, page load, insets,
 * the simulated watch, activity results, intents). Every reply, event and script the bridge sends back is printed.
 */
public final class WebPage {
    /**
     * Every parsed fromNative message in arrival order, events included; call, last and repliesTo
     * search it.
     */
    public final List<JSONObject> replies = new ArrayList<>();
    /**
     * Every distinct script the bridge evaluated, replies included.
     */
    public final List<String> scripts = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public WebView webView;
    /**
     * The object the page would reach as androidBridge; postMessage on it is the page's only way
     * in.
     */
    private MessageHandler handler;
    private final PrintStream out;
    /**
     * Only read by started, so a debuggable line takes effect at the next start or restart.
     */
    private boolean debuggable;
    /**
     * Counts up for the whole run, giving callback ids cb-1, cb-2 and so on.
     */
    private int nextId;
    /**
     * At most one at a time; a new serve line stops the old server first.
     */
    private com.sun.net.httpserver.HttpServer server;

    public WebPage(PrintStream out) {
        this.out = out;
    }

    /** Runs every line of a session file. */
    public void play(String path) throws Exception {
        for (String line : Files.readAllLines(Paths.get(path))) {
            // Blank lines and lines starting with // are skipped; each other line must be a whole
            // JSON object.
            if (!line.trim().isEmpty() && !line.trim().startsWith("//")) step(new JSONObject(line));
        }
    }

    /** One session line: {"call":"Plugin.method","options":{}}, {"listen":"Plugin.event"} or {"host":...}. */
    public JSONObject step(JSONObject line) throws Exception {
        if (line.has("call")) {
            // "CrpBand.syncHealth" splits into plugin CrpBand and method syncHealth; a name
            // without a dot would throw here.
            String[] target = line.getString("call").split("\\.");
            return call(target[0], target[1], line.optJSONObject("options"));
        }
        if (line.has("listen")) {
            String[] target = line.getString("listen").split("\\.");
            // A listen line becomes an addListener call, so its reply's callbackId is the one
            // events later carry.
            return call(target[0], "addListener", new JSONObject().put("eventName", target[1]));
        }
        host(line);
        return null;
    }

    /** Sends one plugin call and returns the last reply to it once everything has settled. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        // The first call starts the app if no host line has done so yet.
        started();
        String id = "cb-" + (++nextId);
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options == null ? new JSONObject() : options);
        out.println("> " + plugin + "." + method + " " + msg.get("options"));
        // Only replies recorded after this post are searched, so an older reply with a reused id
        // cannot match.
        int before = replies.size();
        handler.postMessage(msg.toString());
        settle();
        JSONObject last = null;
        for (JSONObject reply : replies.subList(before, replies.size())) {
            // The last reply to this id wins, for calls that answer more than once before
            // settling. A reply that needs the clock to move is not here yet, so the result is
            // null and last() must be used after advance.
            if (id.equals(reply.optString("callbackId"))) last = reply;
        }
        return last;
    }

    /** The latest reply to a method (a delayed one included). */
    public JSONObject last(String method) {
        // Matches by methodName and not by callback id, so it finds replies that arrive after call
        // has returned.
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (method.equals(replies.get(i).optString("methodName"))) return replies.get(i);
        }
        return null;
    }

    /** Replies (events included) sent to a callback id, such as a listener's. */
    public List<JSONObject> repliesTo(String callbackId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject reply : replies) if (callbackId.equals(reply.optString("callbackId"))) list.add(reply);
        return list;
    }

    /** The host's part: {"host":"name", ...}. */
    public void host(JSONObject line) throws Exception {
        String what = line.getString("host");
        out.println("# " + line);
        // These cases do not need the app: they return early and only settle if the activity
        // already exists, so a line before the start does not start it.
        switch (what) {
            case "debuggable": // before the start: the build's debuggable flag
                debuggable = line.optBoolean("on", true);
                return;
            case "grant":
            case "deny": {
                String[] perms = strings(line.getJSONArray("permissions"));
                ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
                if (what.equals("grant")) app.grantPermissions(perms); else app.denyPermissions(perms);
                return;
            }
            case "watch":
                SimulatedWatch.apply(line.getJSONObject("set"));
                if (activity != null) settle(); // what the app answers to it
                return;
            case "bluetooth":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(line.getBoolean("on"));
                if (activity != null) settle(); // what the app answers to it
                return;
            case "location":
                shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                        .getSystemService(android.content.Context.LOCATION_SERVICE))
                        .setLocationEnabled(line.getBoolean("on"));
                if (activity != null) settle(); // what the app answers to it
                return;
            case "advance":
                advance(line.getLong("ms"));
                return;
            default:
                break;
        }
        // The remaining cases act on the running app, so they start it first; each one that breaks
        // out settles at the end.
        started();
        switch (what) {
            case "crash": { // the main thread dies of an uncaught exception; prints the crash log dir
                // The default handler is called directly with the main thread, as an uncaught
                // crash would reach it, and the crash log directory is listed right after.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                        new IllegalStateException(line.optString("message", "crash")));
                java.io.File[] logs = app.band.sync.CrashReporter.getLogDir(RuntimeEnvironment.getApplication()).listFiles();
                // listFiles gives null when the directory is missing, which prints no files.
                for (java.io.File log : logs == null ? new java.io.File[0] : logs) out.println("# log file: " + log.getName());
                return;
            }
            case "restart": // the app is closed and started again
                controller.pause().stop().destroy();
                // Clearing activity makes started build a fresh MainActivity, applying the
                // debuggable flag again.
                activity = null;
                started();
                break;
            case "pageLoaded": { // what BridgeWebViewClient.onPageFinished does at progress 100
                // The bridge keeps its listeners behind a non-public method, so it is reached by
                // reflection.
                java.lang.reflect.Method listeners = com.getcapacitor.Bridge.class.getDeclaredMethod("getWebViewListeners");
                listeners.setAccessible(true);
                for (Object listener : (List<?>) listeners.invoke(activity.getBridge())) {
                    ((com.getcapacitor.WebViewListener) listener).onPageLoaded(webView);
                }
                break;
            }
            case "insets": {
                // A missing navBottom or cutoutBottom gives 0 through optInt.
                WindowInsets insets = new WindowInsets.Builder()
                        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, line.optInt("navBottom")))
                        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 0, 0, line.optInt("cutoutBottom")))
                        .build();
                activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
                break;
            }
            case "answerPermissions": { // the system dialog of the last runtime permission request
                // Needs a runtime request made earlier; without one, req is null and the line
                // throws.
                ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
                boolean granted = line.optBoolean("grant", true);
                ShadowApplication app = shadowOf(activity.getApplication());
                int[] results = new int[req.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    // The shadow application is updated as well, so later permission checks agree
                    // with the answer given.
                    if (granted) app.grantPermissions(req.requestedPermissions[i]);
                    else app.denyPermissions(req.requestedPermissions[i]);
                    results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                out.println("# permissions asked: " + String.join(",", req.requestedPermissions));
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                // Goes through the activity's own dispatch with the results in an Intent, the path
                // the system dialog's answer takes.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                        ReflectionHelpers.ClassParameter.from(int.class, req.requestCode),
                        ReflectionHelpers.ClassParameter.from(Intent.class, answer));
                break;
            }
            case "activityResult": { // answers the last activity started for a result
                // Consumes the next activity started for a result, so two lines answer two
                // requests in order.
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                out.println("# started for result: " + started.intent + " " + started.intent.getExtras());
                shadowOf(activity).receiveResult(started.intent, line.optInt("resultCode", Activity.RESULT_OK),
                        intent(line.optJSONObject("data")));
                break;
            }
            case "started": { // prints the activities the app started
                Intent next;
                // Drains the queue of started activities, so a second line prints only newer ones.
                while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                    out.println("# started: " + next + " " + next.getExtras());
                }
                break;
            }
            case "intent": { // delivers an intent to an activity of the app
                Intent intent = intent(line.optJSONObject("data"));
                intent.setClassName(activity, line.getString("activity"));
                // The target activity is built on its own with setup(), separate from
                // MainActivity, and whether it finishes at once is printed.
                Activity target = Robolectric.buildActivity(
                        Class.forName(line.getString("activity")).asSubclass(Activity.class), intent).setup().get();
                settle();
                out.println("# " + line.getString("activity") + " finishing=" + target.isFinishing());
                break;
            }
            case "webPermission": { // the page asks for camera/microphone ("resources")
                String[] resources = strings(line.getJSONArray("resources"));
                // The request's origin is fixed; grant and deny only print what the app decided.
                webView.getWebChromeClient().onPermissionRequest(new android.webkit.PermissionRequest() {
                    @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
                    @Override public String[] getResources() { return resources; }
                    @Override public void grant(String[] granted) { out.println("# page granted: " + String.join(",", granted)); }
                    @Override public void deny() { out.println("# page denied"); }
                });
                break;
            }
            case "console": { // a console message of the page ("level": ERROR, WARNING, LOG, ...)
                webView.getWebChromeClient().onConsoleMessage(new android.webkit.ConsoleMessage(line.getString("message"),
                        "index.js", 1, android.webkit.ConsoleMessage.MessageLevel.valueOf(line.getString("level"))));
                // Shows whether the console message reached the crash reporter's recent log.
                out.println("# last breadcrumb: " + app.band.sync.CrashReporter.recentLogs.peekLast());
                break;
            }
            case "click": { // a view showing the given text
                // The activity's views are searched before the latest dialog; the first TextView,
                // depth-first, whose text contains the given text is clicked.
                View view = find(activity.getWindow().getDecorView(), line.getString("text"));
                android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (view == null && shown != null) view = find(shown.getWindow().getDecorView(), line.getString("text"));
                out.println("# click " + (view == null ? "(not found)" : ((TextView) view).getText()));
                if (view != null) view.performClick();
                break;
            }
            case "dialog": { // a button of the latest dialog: positive / negative
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                out.println("# dialog " + (dialog == null ? "(none)" : shadowOf(dialog).getTitle()));
                // Any button value other than negative presses the positive button.
                if (dialog != null) dialog.getButton("negative".equals(line.optString("button"))
                        ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            }
            case "sdk": { // watch-SDK parts no plugin reaches: a "command" builder ["Class.method", args...], a file
                // "send" by FileSender in packets of "packetLength", the "dfu" task for [protocol, work mode, channel]
                if (line.has("command")) {
                    JSONArray command = line.getJSONArray("command");
                    String[] target = command.getString(0).split("\\.");
                    // Every public method with the given name and argument count is invoked
                    // statically, so overloads of the same count each print a frame.
                    for (java.lang.reflect.Method m : Class.forName("com.caltenex.command." + target[0]).getMethods()) {
                        if (!m.getName().equals(target[1]) || m.getParameterCount() != command.length() - 1) continue;
                        Object[] args = new Object[command.length() - 1];
                        for (int i = 0; i < args.length; i++) {
                            Class<?> type = m.getParameterTypes()[i];
                            Object v = command.get(i + 1);
                            // JSON numbers are narrowed to int or long, booleans and strings pass
                            // through, and other parameter types are built from the JSON value by
                            // the simulator.
                            args[i] = type == int.class ? ((Number) v).intValue() : type == long.class ? ((Number) v).longValue()
                                    : type == boolean.class || type == String.class ? v : SimulatedWatch.bean(type, v, 0);
                        }
                        out.println("# frame: " + com.caltenex.helper.ByteHelper.toHexString((byte[]) m.invoke(null, args)));
                    }
                }
                if (line.has("send")) {
                    byte[] data = line.getString("send").getBytes("UTF-8");
                    java.io.File file = java.io.File.createTempFile("send", ".bin");
                    Files.write(file.toPath(), data);
                    com.caltenex.filetransfer.FileSender sender = new com.caltenex.filetransfer.FileSender();
                    sender.setTransListener(new com.caltenex.filetransfer.BaseFileTransfer.TransListener() {
                        @Override public void onPacket(byte[] packet) {
                            out.println("# packet: " + com.caltenex.helper.ByteHelper.toHexString(packet));
                        }
                        @Override public void onProgress(int percent) { out.println("# progress: " + percent); }
                        @Override public void onComplete() { out.println("# sent"); }
                        @Override public void onError(int errorCode) { out.println("# send error: " + errorCode); }
                    });
                    com.caltenex.packet.PacketLengthManager lengths = com.caltenex.packet.PacketLengthManager.getInstance();
                    // Set to 0 while sending starts, then to packetLength; the comment after it
                    // marks the moment the first packet goes out.
                    lengths.setPacketLength(0);
                    sender.send(file);
                    lengths.setPacketLength(line.getInt("packetLength")); // the first packet goes out
                    // One onPacketSent per packet: 10 bytes with packetLength 4 gives sent = 0, 4,
                    // 8, which is three calls.
                    for (int sent = 0; sent < data.length; sent += line.getInt("packetLength")) sender.onPacketSent();
                }
                if (line.has("dfu")) {
                    JSONArray dfu = line.getJSONArray("dfu");
                    com.realsil.sdk.dfu.model.DfuConfig config = new com.realsil.sdk.dfu.model.DfuConfig();
                    config.setProtocolType(dfu.getInt(0));
                    config.setOtaWorkMode(dfu.getInt(1));
                    config.setChannelType(dfu.getInt(2));
                    Object task = com.realsil.sdk.dfu.task.DfuTaskFactory.createTask(activity, config, null);
                    out.println("# dfu task: " + (task == null ? null : task.getClass().getSimpleName()));
                }
                break;
            }
            case "scanFails": // the Bluetooth stack fails every running LE scan with "code"
                // The callbacks are copied first so that a callback stopping its scan does not
                // change the list being walked.
                for (android.bluetooth.le.ScanCallback callback : new ArrayList<>(shadowOf(
                        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
                    callback.onScanFailed(line.getInt("code"));
                }
                break;
            case "toast": // prints the text of the latest toast
                out.println("# toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                break;
            case "ime": { // the soft keyboard's insets animation: "height" px (0: it hides)
                int px = line.optInt("height");
                View decor = activity.getWindow().getDecorView();
                WindowInsets target = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, px))
                        .setVisible(WindowInsets.Type.ime(), px > 0).build();
                // The root view's last insets are replaced so the app reads the target insets
                // during the animation.
                ReflectionHelpers.setField(decor.getViewRootImpl(), "mLastWindowInsets", target);
                android.view.WindowInsetsAnimation anim = new android.view.WindowInsetsAnimation(WindowInsets.Type.ime(), null, 250);
                // The four dispatches follow a real inset animation: prepare, start with bounds up
                // to px, one progress step at the target, then end.
                decor.dispatchWindowInsetsAnimationPrepare(anim);
                decor.dispatchWindowInsetsAnimationStart(anim, new android.view.WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, px)));
                decor.dispatchWindowInsetsAnimationProgress(target, java.util.Collections.singletonList(anim));
                decor.dispatchWindowInsetsAnimationEnd(anim);
                break;
            }
            case "focus": // an input of the page takes focus
                shadowOf(activity).setCurrentFocus(webView);
                break;
            case "serve": { // loopback HTTP server on "port": "files" path -> text, other paths 404
                // The old server is stopped so the same port can be bound again.
                if (server != null) server.stop(0);
                JSONObject files = line.getJSONObject("files");
                server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", line.getInt("port")), 0);
                server.createContext("/", ex -> {
                    String body = files.optString(ex.getRequestURI().getPath(), null);
                    // A length of -1 sends a 404 with no body; the lookup matches the exact
                    // request path.
                    ex.sendResponseHeaders(body == null ? java.net.HttpURLConnection.HTTP_NOT_FOUND : java.net.HttpURLConnection.HTTP_OK, body == null ? -1 : body.getBytes().length);
                    if (body != null) ex.getResponseBody().write(body.getBytes());
                    ex.close();
                });
                server.start();
                break;
            }
            case "wait": // real time for worker threads ("ms")
                // Unlike advance, this waits in real time for non-looper threads, settling every
                // 10 ms until ms pass.
                for (long end = System.currentTimeMillis() + line.getLong("ms"); System.currentTimeMillis() < end; Thread.sleep(10)) settle();
                break;
            case "image": { // content "uri" serving a PNG of "width" x "height", as a picker returns
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(line.getInt("width"), line.getInt("height"), android.graphics.Bitmap.Config.ARGB_8888);
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
                // The PNG is encoded once, and each open of the uri gets a new stream over the
                // same bytes.
                shadowOf(activity.getContentResolver()).registerInputStreamSupplier(Uri.parse(line.getString("uri")),
                        () -> new java.io.ByteArrayInputStream(png.toByteArray()));
                break;
            }
            case "sheet": { // the latest bottom sheet goes to "state" (5: hidden, swiped away)
                com.google.android.material.bottomsheet.BottomSheetDialog sheet =
                        (com.google.android.material.bottomsheet.BottomSheetDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
                // Setting the state is followed by settle so the dismissal can run before
                // isShowing is printed.
                sheet.getBehavior().setState(line.getInt("state"));
                settle();
                out.println("# sheet showing=" + sheet.isShowing());
                break;
            }
            case "gps": { // the GPS provider's last known location: lat, lon, accuracy, time
                android.location.Location loc = new android.location.Location(LocationManager.GPS_PROVIDER);
                loc.setLatitude(line.getDouble("lat"));
                loc.setLongitude(line.getDouble("lon"));
                // Accuracy defaults to 10 and time to now; the elapsed-realtime stamp follows the
                // shadow clock.
                loc.setAccuracy((float) line.optDouble("accuracy", 10));
                loc.setTime(line.optLong("time", System.currentTimeMillis()));
                loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(loc);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown host line: " + line);
        }
        settle();
    }

    /** Starts MainActivity with the real Capacitor bridge, once. */
    public void started() {
        // Runs only once per activity; restart clears activity to allow a second start.
        if (activity != null) return;
        com.caltenex.ble.sim.WatchGattLink.install(); // the simulated watch answers a firmware upgrade over GATT
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        // Gives the WebView a package so code reading the WebView package sees a value under
        // Robolectric.
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Written before the activity is built, so the app reads the flag from the start.
        if (debuggable) info.flags |= ApplicationInfo.FLAG_DEBUGGABLE; else info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        settle();
    }

    /** Moves the clock on in small steps, letting every looper run what falls due. */
    public void advance(long ms) {
        // The clock moves in 50 ms steps with settle after each, so timers fire near their due
        // time and in order: 120 ms runs as 50, 50 and 20.
        for (long done = 0; done < ms; done += 50) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(50, ms - done)));
            settle();
        }
    }

    /** Runs every looper until all are idle, recording each script the bridge evaluates. */
    public void settle() {
        int quiet = 0;
        while (quiet < 3) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Other loopers are idled whole; the main looper is skipped here and run one task
                // at a time below.
                if (looper == Looper.getMainLooper() || shadowOf(looper).isIdle()) continue;
                busy = true;
                shadowOf(looper).idle();
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            while (!main.isIdle()) {
                busy = true;
                main.runOneTask();
                // The shadow WebView keeps only its last evaluated script, so record runs after
                // each task to catch every one.
                record();
            }
            // Idle is reached only after three quiet passes in a row, with 2 ms sleeps between
            // them so worker threads can post more work.
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private String lastScript;

    private void record() {
        if (webView == null) return;
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The check is by reference: the same string seen again is skipped, but an equal new
        // string is recorded.
        if (js == null || js == lastScript) return;
        lastScript = js;
        scripts.add(js);
        String prefix = "window.Capacitor.fromNative(";
        if (js.startsWith(prefix)) {
            try {
                // The prefix and the final ')' are cut off to leave the message JSON; anything
                // that does not parse falls through as a plain script.
                JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                replies.add(reply);
                out.println("< " + reply);
                return;
            } catch (Exception ignored) {
                // printed as a plain script below
            }
        }
        out.println("< js: " + js);
    }

    private static Intent intent(JSONObject data) throws Exception {
        Intent intent = new Intent();
        // No data gives an empty Intent.
        if (data == null) return intent;
        if (data.has("action")) intent.setAction(data.getString("action"));
        if (data.has("uri")) intent.setData(Uri.parse(data.getString("uri")));
        JSONArray uris = data.optJSONArray("uris"); // several picked items, as ClipData
        for (int i = 0; uris != null && i < uris.length(); i++) {
            android.content.ClipData.Item item = new android.content.ClipData.Item(Uri.parse(uris.getString(i)));
            // The first uri creates the ClipData with an image type, and each later one is added
            // to it.
            if (i == 0) intent.setClipData(new android.content.ClipData("", new String[] {"image/*"}, item)); else intent.getClipData().addItem(item);
        }
        JSONObject extras = data.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = extras.get(key);
                // Integers and booleans keep their type; every other value, longs and doubles
                // included, becomes a string extra.
                if (value instanceof Integer) intent.putExtra(key, (Integer) value);
                else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                else intent.putExtra(key, String.valueOf(value));
            }
        }
        return intent;
    }

    private static View find(View view, String text) {
        // Matches on contained text, not equal text, searching depth-first.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String[] strings(JSONArray array) throws Exception {
        // Every element is read with getString, so non-string JSON values become their text.
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) result[i] = array.getString(i);
        return result;
    }
}
