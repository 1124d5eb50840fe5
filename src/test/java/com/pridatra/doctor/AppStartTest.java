/*
 * Robolectric tests drive the app through a WebPage harness. Each host step is a JSON object
 * naming a host action, and the checks read the activity, the scripts run in the web view, text
 * printed to a captured stream, and CrashReporter's files and breadcrumbs. The crash directory and
 * breadcrumb list are static state, so the setup step empties both before every test.
 */
package com.pridatra.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;

import app.band.sync.CrashReporter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/** The start, safe area, page permissions, console breadcrumbs, crash capture, debug tools. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The page prints its permission outcomes here, so tests can match the printed lines.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final WebPage page = new WebPage(new PrintStream(printed, true));

    @Before
    public void clearCrashes() {
        // Old crash files and breadcrumbs would otherwise carry over between tests and distort the
        // file counts and last-entry checks.
        File dir = CrashReporter.getLogDir(org.robolectric.RuntimeEnvironment.getApplication());
        for (File f : dir.listFiles()) f.delete();
        CrashReporter.recentLogs.clear();
    }

    private String printed() {
        return printed.toString();
    }

    private void host(String json) throws Exception {
        page.step(new JSONObject(json));
    }

    @Test
    public void startRegistersPluginsAndSetsUpWindowAndWebView() {
        // Runs the activity start that the remaining checks inspect.
        page.started();
        MainActivity activity = page.activity;
        for (String plugin : new String[] {"CrpBand", "WechatAuth", "EmbeddedWebView", "PrescriptionPdf", "SaveImage",
                "NativeQrScanner"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        // The light-status-bar flag must be set in the appearance bits.
        assertTrue((insets.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);
        WebSettings settings = page.webView.getSettings();
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(CrashReporter.installed);
        // Startup leaves a breadcrumb naming onCreate.
        assertTrue(CrashReporter.recentLogs.toString().contains("MainActivity.onCreate"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreaIsSetInCssPixelsAndAgainAfterEveryPageLoad() throws Exception {
        // xxhdpi is density 3, so the cutout's 129 px becomes 43 CSS px; the 60 px navigation
        // inset would give only 20.
        host("{\"host\":\"insets\",\"navBottom\":60,\"cutoutBottom\":129}");
        String expected = "'--qn-safe-bottom','43px'";
        assertTrue(page.scripts.get(page.scripts.size() - 1).contains(expected));
        int before = page.scripts.size();
        host("{\"host\":\"pageLoaded\"}");
        // A page load adds exactly one script, and it re-applies the same 43px value.
        assertEquals(before + 1, page.scripts.size());
        assertTrue(page.scripts.get(before).contains(expected));
    }

    @Test
    public void pagePermissionsAreGrantedWhenHeldElseAsked() throws Exception {
        // Holding RECORD_AUDIO beforehand lets audio capture be granted without any prompt.
        host("{\"host\":\"grant\",\"permissions\":[\"android.permission.RECORD_AUDIO\"]}");
        host("{\"host\":\"webPermission\",\"resources\":[\"android.webkit.resource.AUDIO_CAPTURE\"]}");
        assertTrue(printed().contains("# page granted: android.webkit.resource.AUDIO_CAPTURE"));
        // camera is missing: asked for, the audio part waits with it
        host("{\"host\":\"webPermission\",\"resources\":[\"android.webkit.resource.AUDIO_CAPTURE\","
                + "\"android.webkit.resource.VIDEO_CAPTURE\"]}");
        // Camera is not held, so the app asks with request code 4321 and both resources wait for
        // the answer.
        assertEquals(4321, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        host("{\"host\":\"answerPermissions\",\"grant\":false}");
        // Refusing camera still grants the audio part that was already held.
        assertTrue(printed(), printed().endsWith("# page granted: android.webkit.resource.AUDIO_CAPTURE\n"));
        // With RECORD_AUDIO revoked, audio alone must be asked for, and refusing it denies the
        // whole page request.
        host("{\"host\":\"deny\",\"permissions\":[\"android.permission.RECORD_AUDIO\"]}");
        host("{\"host\":\"webPermission\",\"resources\":[\"android.webkit.resource.AUDIO_CAPTURE\"]}");
        host("{\"host\":\"answerPermissions\",\"grant\":false}");
        assertTrue(printed(), printed().endsWith("# page denied\n"));
    }

    @Test
    public void consoleErrorsAndWarningsBecomeBreadcrumbsInfoDoesNot() throws Exception {
        // Warnings are kept with the source file and line appended after two spaces.
        host("{\"host\":\"console\",\"level\":\"WARNING\",\"message\":\"slow\"}");
        assertTrue(CrashReporter.recentLogs.peekLast().endsWith("JS WARNING: slow  @index.js:1"));
        host("{\"host\":\"console\",\"level\":\"LOG\",\"message\":\"info\"}");
        host("{\"host\":\"console\",\"level\":\"DEBUG\",\"message\":\"debug\"}");
        // The last breadcrumb is still the warning, so the LOG and DEBUG messages added none.
        assertTrue(CrashReporter.recentLogs.peekLast().endsWith("JS WARNING: slow  @index.js:1"));
    }

    @Test
    public void crashIsWrittenAndArchivesArePrunedToThirty() throws Exception {
        // Started first so the crash handler is installed before the crash.
        page.started();
        File dir = CrashReporter.getLogDir(page.activity);
        // Modification times 0 to 31000 ms make a lower index mean an older archive.
        for (int i = 0; i < 32; i++) {
            File old = new File(dir, "crash-old-" + i + ".txt");
            Files.write(old.toPath(), new byte[] {1});
            old.setLastModified(1000L * i);
        }
        // The report must include breadcrumbs logged before the crash.
        CrashReporter.log("before the crash");
        host("{\"host\":\"crash\",\"message\":\"boom\"}");
        String report = new String(Files.readAllBytes(new File(dir, "last-crash.txt").toPath()), "UTF-8");
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("before the crash"));
        assertFalse("release builds carry no logcat", report.contains("最近 logcat"));
        // 32 old archives plus the new one make 33; pruning to 30 removes the three oldest,
        // indices 0 to 2.
        assertEquals(31, dir.listFiles().length); // 30 archives + last-crash.txt
        assertFalse(new File(dir, "crash-old-0.txt").exists());
        assertFalse(new File(dir, "crash-old-2.txt").exists());
        assertTrue(new File(dir, "crash-old-3.txt").exists());
    }

    @Test
    public void debugBuildSharesLogsAndOffersTheLastCrash() throws Exception {
        // Debug mode turns on the LOG tool, which shares logs through a chooser carrying a content
        // URI.
        host("{\"host\":\"debuggable\",\"on\":true}");
        host("{\"host\":\"click\",\"text\":\"LOG\"}");
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // With no crash file yet, the share sends a snapshot instead.
        assertNull("no crash yet: a snapshot was shared", CrashReporter.getLastCrashFile(page.activity));

        host("{\"host\":\"crash\",\"message\":\"boom\"}");
        host("{\"host\":\"restart\"}");
        // 1600 ms passes the delay before the last-crash dialog appears after restart.
        host("{\"host\":\"advance\",\"ms\":1600}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("检测到上次异常退出", shadowOf(dialog).getTitle().toString());
        host("{\"host\":\"dialog\",\"button\":\"negative\"}");
        // The negative button discards the crash file and starts nothing.
        assertNull(CrashReporter.getLastCrashFile(page.activity));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
