/*
 * Tests three page-facing plugins through a WebPage harness under Robolectric: the embedded web
 * view activity, saving an image to the gallery, and saving a prescription PDF to Downloads. Each
 * test gets a fresh loopback HttpServer on a free port, where /ok answers 200 and /gone answers
 * 404, so the activity's reachability check opens real connections; tearDown stops the server.
 * open() asks the plugin to open a URL, builds the activity from the intent the plugin started,
 * and polls until the activity's checking flag clears, so assertions see a settled state. The save
 * tests register an output stream for the URI the content resolver will return, then read back the
 * written bytes and the inserted ContentValues.
 */
package com.pridatra.doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** EmbeddedWebView (against a loopback server), PrescriptionPdf and SaveImage. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFilesTest {
    /** A 2x3 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR4nGM4IScHRAwoFABEDQYZFCZhYwAAAABJRU5ErkJggg==";
    /**
     * JUnit creates a new test instance per test method, so each test starts with its own page.
     */
    private final WebPage page = new WebPage(System.out);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is why url() reads the bound port back
        // instead of using a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A response length of -1 sends the status with no body, and closing the exchange ends the
        // response so the client does not wait for more.
        server.createContext("/ok", ex -> { ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1); ex.close(); });
        server.createContext("/gone", ex -> { ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1); ex.close(); });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens the page through the plugin and starts the activity it asked for; waits for the network check. */
    private EmbeddedWebViewActivity open(String url, String title) throws Exception {
        // The title key is added only when a title is given, so the untitled case sends no title
        // at all.
        JSONObject options = new JSONObject().put("url", url);
        if (title != null) options.put("title", title);
        assertTrue(page.call("EmbeddedWebView", "open", options).getBoolean("success"));
        // This takes the intent the plugin launched; the activity is then built and set up from
        // that intent as Android would start it.
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        EmbeddedWebViewActivity activity = Robolectric.buildActivity(EmbeddedWebViewActivity.class, intent).setup().get();
        waitForCheck(activity);
        return activity;
    }

    private static void waitForCheck(EmbeddedWebViewActivity activity) throws Exception {
        // Up to 250 rounds of 20 ms, about five seconds: each sleep lets the background check run,
        // and each idle runs whatever it posted back to the main thread.
        for (int i = 0; i < 250 && activity.checking; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the check was still running when the rounds ran out.
        assertFalse(activity.checking);
    }

    @Test
    public void openShowsPageWhenReachable() throws Exception {
        // With a title but no url, the call fails with the plugin's missing-url message.
        assertEquals("缺少 url", page.call("EmbeddedWebView", "open", new JSONObject().put("title", "帮助"))
                .getJSONObject("error").getString("message"));
        EmbeddedWebViewActivity a = open(url("/ok"), "帮助");
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(url("/ok"), shadowOf(a.webView).getLastLoadedUrl());
        WebChromeClient chrome = a.webView.getWebChromeClient();
        // An explicit title stays in place: the title the page reports does not replace it.
        chrome.onReceivedTitle(a.webView, "页面标题");
        assertEquals("帮助", a.titleView.getText().toString());
        // Below 100 the progress bar shows; at 100 it hides.
        chrome.onProgressChanged(a.webView, 40);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        chrome.onProgressChanged(a.webView, 100);
        assertEquals(View.GONE, a.progressBar.getVisibility());
        // No history: back closes
        a.findViewById(R.id.web_back).performClick();
        assertTrue(a.isFinishing());

        // Without a title, the title the page reports is shown instead.
        EmbeddedWebViewActivity untitled = open(url("/ok"), null);
        untitled.webView.getWebChromeClient().onReceivedTitle(untitled.webView, "页面标题");
        assertEquals("页面标题", untitled.titleView.getText().toString());
        untitled.findViewById(R.id.web_close).performClick();
        assertTrue(untitled.isFinishing());
    }

    @Test
    public void closedServiceAndOfflineNetwork() throws Exception {
        // A 404 from the server closes the activity, clears the web view to about:blank and shows
        // a toast.
        EmbeddedWebViewActivity gone = open(url("/gone"), null);
        assertTrue(gone.isFinishing());
        assertEquals("about:blank", shadowOf(gone.webView).getLastLoadedUrl());
        assertEquals("相关服务暂未开放", ShadowToast.getTextOfLatestToast());

        String offline = url("/ok");
        // With the server stopped the connection fails outright, which is handled unlike a 404:
        // the activity stays open, the web view is hidden and a different toast is shown.
        server.stop(0);
        EmbeddedWebViewActivity a = open(offline, null);
        assertFalse(a.isFinishing());
        assertEquals(View.INVISIBLE, a.webView.getVisibility());
        assertEquals("网络不稳定，已保留当前页面", ShadowToast.getTextOfLatestToast());
        // Recorded so the retry below can be shown to add no toast.
        int toasts = ShadowToast.shownToastCount();
        // Retried 3 s later; still offline: no second toast
        int generation = a.generation;
        // Advancing the main looper by 3000 ms runs the scheduled retry, which bumps generation by
        // exactly one; waitForCheck then lets that retry's check finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        assertEquals(generation + 1, a.generation);
        waitForCheck(a);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void schemesFileChooserAndPermissions() throws Exception {
        EmbeddedWebViewActivity a = open(url("/ok"), null);
        WebView web = a.webView;
        // A link with a non-http scheme is taken over (true) and handed on as an ACTION_VIEW
        // intent carrying the same URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/business/?t=abc"));
        Intent external = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("weixin://dl/business/?t=abc", external.getDataString());
        // An http URL on the same server is not taken over (false), so the web view loads it
        // itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url("/next")));

        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> cb = chosen::add;
        // Every abstract method of FileChooserParams must be implemented; createIntent supplies
        // the intent the activity starts for a result.
        assertTrue(web.getWebChromeClient().onShowFileChooser(web, cb, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK with a data URI delivers a one-element array to the page's callback,
        // and the activity then clears fileCallback.
        shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals("content://media/1", chosen.get(0)[0].toString());
        assertNull(a.fileCallback);

        List<String> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(url("/")); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            @Override public void deny() { answers.add("deny"); }
        };
        // Camera is already granted, so when the page asks for video and audio capture, only
        // RECORD_AUDIO is requested from the user.
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        web.getWebChromeClient().onPermissionRequest(request);
        // The looper is idled before reading the last permission request.
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{android.Manifest.permission.RECORD_AUDIO}, asked);
        shadowOf(a.getApplication()).denyPermissions(asked);
        // With audio denied, the page is granted video capture alone, and deny is never called.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("[grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", answers.toString());
    }

    @Test
    public void saveImageToGallery() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The first insert is expected at the images collection URI with id 1; the stream
        // registered for that URI captures what the plugin writes.
        Uri expected = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(expected, written);
        JSONObject reply = page.call("SaveImage", "save",
                new JSONObject().put("base64", "data:image/png;base64," + PNG).put("fileName", "rx-8841"));
        assertEquals(expected.toString(), reply.getJSONObject("data").getString("uri"));
        // The bytes written are exactly the decoded PNG, with the data-URL prefix removed.
        assertArrayEquals(Base64.getDecoder().decode(PNG), written.toByteArray());
        ContentValues values = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The image keeps the given file name with no extension appended, unlike the PDF, which
        // gets ".pdf".
        assertEquals("rx-8841", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // A WebP, which the header guess misses, is saved with the type its data URL states
        page.call("SaveImage", "save", new JSONObject().put("base64", "data:image/webp;base64,UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA=="));
        // The second save is the second insert, so its values are at index 1.
        assertEquals("image/webp", shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // Data the plugin cannot parse as an image gives the parse error; with no base64 at all
        // the error is the missing-data one.
        assertEquals("图片数据无法解析", error("SaveImage", "{base64: 'bm90IGFuIGltYWdl'}"));
        assertEquals("缺少图片数据", error("SaveImage", "{}"));
    }

    @Test
    public void prescriptionPdfIsSavedToDownloads() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Uri expected = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(expected, written);
        // A minimal PDF: header line and end-of-file marker only.
        String pdf = "%PDF-1.4\n%%EOF\n";
        JSONObject reply = page.call("PrescriptionPdf", "save", new JSONObject()
                .put("base64", "data:application/pdf;base64," + Base64.getEncoder().encodeToString(pdf.getBytes()))
                .put("fileName", "rx-8841"));
        // ".pdf" is appended to the given file name, and the bytes written match the decoded input
        // exactly.
        assertEquals("rx-8841.pdf", reply.getJSONObject("data").getString("fileName"));
        assertEquals(pdf, written.toString());
        ContentValues values = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().get(0).getContentValues();
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        assertEquals("缺少处方 PDF", error("PrescriptionPdf", "{}"));
        // A data URL that declares image/png is refused by the PDF plugin with its parse error.
        assertEquals("处方 PDF 无法解析", error("PrescriptionPdf", "{base64: 'data:image/png;base64,bm90IGFuIGltYWdl'}"));
    }

    private String error(String plugin, String options) throws Exception {
        // org.json accepts the lenient option strings used here (unquoted keys, single quotes);
        // the reply goes to CrpBandPluginTest's error helper.
        return CrpBandPluginTest.error(page.call(plugin, "save", new JSONObject(options)));
    }
}
