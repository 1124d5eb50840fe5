/*
 * Robolectric tests call Capacitor plugins through the WebPage harness at 420dpi, density 2.625,
 * and check replies, events, scripts and side effects. The last two tests call the geolocation
 * callbacks and the fragment strict-mode violation classes directly. step sends one host line and
 * returns the newest reply, so a test reads a plugin's answer right after the host event that
 * completes it.
 */
package com.pridatra.doctor;

import static com.pridatra.doctor.CrpBandPluginTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.capacitorjs.plugins.geolocation.LocationResultCallback;
import com.capacitorjs.plugins.geolocation.LocationTaskListener;
import com.capacitorjs.plugins.geolocation.LocationUpdateCallback;
import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fragment.strict.FragmentTagViolation;
import fragment.strict.RetainInstanceViolation;
import fragment.strict.TargetFragmentViolation;

/** The Keyboard, Filesystem, Camera and Geolocation plugins through the page; fragment.strict. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "420dpi")
public class CapacitorPluginsTest {
    /**
     * Printed output goes to standard out, since no test here matches it.
     */
    private final WebPage page = new WebPage(System.out);

    private JSONObject step(String line) throws Exception {
        page.step(new JSONObject(line));
        // Returns the newest reply overall, which can predate this step if the step produced none,
        // or null if there are no replies yet.
        return page.replies.isEmpty() ? null : page.replies.get(page.replies.size() - 1);
    }

    @Test
    public void keyboardShowHideAndEventsInDp() throws Exception {
        List<String> ids = new ArrayList<>(); // the page's first calls: cb-1 .. cb-4
        for (String event : new String[] {"keyboardWillShow", "keyboardDidShow", "keyboardWillHide", "keyboardDidHide"}) {
            // Registers one listener per keyboard event, in order, so the callback ids line up
            // with the events in the list.
            page.step(new JSONObject().put("listen", "Keyboard." + event));
            ids.add("cb-" + (ids.size() + 1));
        }
        // Hiding fails while nothing has focus.
        assertEquals("Can't close keyboard, not currently focused", error(page.call("Keyboard", "hide", null)));
        step("{\"host\":\"focus\"}");
        assertNull(page.call("Keyboard", "show", null)); // shown 350 ms later
        // 400 ms clears the 350 ms delay, so the show reply is now the newest.
        JSONObject shown = step("{\"host\":\"advance\",\"ms\":400}");
        assertTrue(shown.getBoolean("success"));
        InputMethodManager imm = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        step("{\"host\":\"ime\",\"height\":840}"); // 840 px at density 2.625
        // 840 px / 2.625 = 320 dp, reported to both show listeners.
        assertEquals(320, page.repliesTo(ids.get(0)).get(0).getJSONObject("data").getInt("keyboardHeight"));
        assertEquals(320, page.repliesTo(ids.get(1)).get(0).getJSONObject("data").getInt("keyboardHeight"));
        // Besides the listener replies, did-show is also fired as a window event script.
        assertTrue(page.scripts.contains("window.Capacitor.triggerEvent(\"keyboardDidShow\", \"window\", { 'keyboardHeight': 320 })"));
        assertTrue(page.call("Keyboard", "hide", null).getBoolean("success"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        step("{\"host\":\"ime\",\"height\":0}");
        // Hide events carry no height field.
        assertFalse(page.repliesTo(ids.get(2)).get(0).getJSONObject("data").has("keyboardHeight"));
        assertEquals(1, page.repliesTo(ids.get(3)).size());
        // Each show listener still has exactly one reply.
        assertEquals(1, page.repliesTo(ids.get(0)).size()); // hiding sends no show event
    }

    @Test
    public void filesystemDownloadScansPublicDirectoriesOnly() throws Exception {
        // Serves one file from a local HTTP server on port 38931 for the downloads below.
        step("{\"host\":\"serve\",\"port\":38931,\"files\":{\"/r.txt\":\"BP 120/80\"}}");
        String url = "http://127.0.0.1:38931/";
        // One public directory, one private app directory, a missing remote file and an unknown
        // directory name.
        String[][] cases = {{"r.txt", "DOCUMENTS"}, {"r.txt", "DATA"}, {"missing.pdf", "EXTERNAL_STORAGE"}, {"r.txt", "NOWHERE"}};
        List<JSONObject> results = new ArrayList<>();
        for (String[] c : cases) {
            page.call("Filesystem", "downloadFile", new JSONObject().put("url", url + c[0]).put("path", "d-" + c[1] + ".txt").put("directory", c[1]));
            // Waits 300 ms for each download to reply before starting the next one.
            results.add(step("{\"host\":\"wait\",\"ms\":300}"));
        }
        String publicPath = results.get(0).getJSONObject("data").getString("path");
        String privatePath = results.get(1).getJSONObject("data").getString("path");
        assertEquals("BP 120/80", new String(Files.readAllBytes(new File(publicPath).toPath())));
        assertEquals("BP 120/80", new String(Files.readAllBytes(new File(privatePath).toPath())));
        assertTrue(privatePath.endsWith("/files/d-DATA.txt"));
        // Only the file in the public directory is handed to the media scanner.
        assertEquals(Collections.singleton(publicPath), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals("Error downloading file: " + url + "missing.pdf", error(results.get(2)));
        // An unknown directory still fails with the download error prefix.
        assertTrue(error(results.get(3)).startsWith("Error downloading file: "));
    }

    @Test
    public void cameraProcessesPickedImagesAndTheSheet() throws Exception {
        // Registers two images at content URIs, 64×48 and 4×4, for the picker results below.
        step("{\"host\":\"image\",\"uri\":\"content://media/41\",\"width\":64,\"height\":48}");
        step("{\"host\":\"image\",\"uri\":\"content://media/42\",\"width\":4,\"height\":4}");
        page.call("Camera", "pickImages", null);
        JSONArray photos = step("{\"host\":\"activityResult\",\"data\":{\"uris\":[\"content://media/41\",\"content://media/42\"]}}")
                .getJSONObject("data").getJSONArray("photos");
        assertEquals(2, photos.length());
        byte[] jpeg = Files.readAllBytes(new File(Uri.parse(photos.getJSONObject(0).getString("path")).getPath()).toPath());
        // The JPEG written for the first pick keeps the source width of 64.
        assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertTrue(isJpeg(jpeg));
        // The web path points to the same file through the app's local file route.
        assertTrue(photos.getJSONObject(1).getString("webPath").startsWith("https://localhost/_capacitor_file_/"));

        page.call("Camera", "pickImages", null);
        // A result code of 0 rejects the pick with the cancel message.
        assertEquals("User cancelled photos app", error(step("{\"host\":\"activityResult\",\"resultCode\":0}")));
        page.call("Camera", "getPhoto", new JSONObject().put("source", "PHOTOS").put("resultType", "base64"));
        // Base64 output decodes to JPEG bytes.
        String base64 = step("{\"host\":\"activityResult\",\"data\":{\"uri\":\"content://media/42\"}}").getJSONObject("data").getString("base64String");
        assertTrue(isJpeg(android.util.Base64.decode(base64, android.util.Base64.DEFAULT)));

        // With no source given, an action sheet offers the prompt label as an option.
        page.call("Camera", "getPhoto", new JSONObject().put("resultType", "dataUrl").put("promptLabelPhoto", "Gallery"));
        // Sheet state 5 rejects the call with the cancel message, and the sheet fragment is then
        // gone.
        assertEquals("User cancelled photos app", error(step("{\"host\":\"sheet\",\"state\":5}")));
        assertNull(page.activity.getSupportFragmentManager().findFragmentByTag("capacitorModalsActionSheet"));
        page.call("Camera", "getPhoto", new JSONObject().put("resultType", "dataUrl").put("promptLabelPhoto", "Gallery"));
        // Choosing Gallery opens the picker, and the following activity result resolves the call.
        step("{\"host\":\"click\",\"text\":\"Gallery\"}");
        String dataUrl = step("{\"host\":\"activityResult\",\"data\":{\"uri\":\"content://media/41\"}}").getJSONObject("data").getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // A CAMERA source is refused at once, with no activity result needed.
        assertEquals("Camera source CAMERA is not supported", error(page.call("Camera", "getPhoto", new JSONObject().put("source", "CAMERA"))));
    }

    private static boolean isJpeg(byte[] data) { // SOI marker
        // & 0xff turns the signed bytes into the range 0 to 255 before comparing them with 0xff
        // and 0xd8.
        return data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    @Test
    public void geolocationPermissionPlayServicesAndKnownLocation() throws Exception {
        page.call("Geolocation", "getCurrentPosition", null);
        // The first call asks for location permission, and refusing it rejects the call.
        assertEquals("Location permission was denied", error(step("{\"host\":\"answerPermissions\",\"grant\":false}")));
        page.call("Geolocation", "getCurrentPosition", null);
        // Even with permission granted, the call fails here without Play Services.
        assertEquals("Google Play Services not available", error(step("{\"host\":\"answerPermissions\",\"grant\":true}")));
        step("{\"host\":\"gps\",\"lat\":31.2304,\"lon\":121.4737,\"accuracy\":8,\"time\":1718000000000}");
        // A known fix only seconds old satisfies maximumAge 60000, so the cached location answers
        // without Play Services.
        JSONObject position = page.call("Geolocation", "getCurrentPosition", new JSONObject().put("maximumAge", 60000)).getJSONObject("data");
        assertEquals(1718000000000L, position.getLong("timestamp"));
        assertEquals(121.4737, position.getJSONObject("coords").getDouble("longitude"), 1e-9);
        assertEquals(8, position.getJSONObject("coords").getDouble("accuracy"), 1e-6);
        step("{\"host\":\"advance\",\"ms\":2000}"); // now older than maximumAge 1000: the fused provider is asked
        assertEquals("Google Play Services not available",
                error(page.call("Geolocation", "getCurrentPosition", new JSONObject().put("maximumAge", 1000))));
    }

    @Test
    public void fusedLocationOutcomesReachTheCallback() {
        List<String> seen = new ArrayList<>();
        LocationResultCallback callback = new LocationResultCallback() {
            @Override public void success(Location location) { seen.add("at " + location.getLatitude()); }
            @Override public void error(String message) { seen.add(message); }
        };
        Location here = new Location("fused");
        here.setLatitude(31.5);
        // The task listener and the update callback are driven directly and report into the same
        // callback.
        LocationTaskListener task = new LocationTaskListener(callback);
        task.onSuccess(here);
        // A null location becomes the "location unavailable" error instead of a success.
        task.onSuccess(null);
        task.onFailure(new IllegalStateException("Location request timed out"));
        LocationUpdateCallback updates = new LocationUpdateCallback(callback);
        updates.onLocationResult(LocationResult.create(Collections.singletonList(here)));
        // An empty result also reports "location unavailable".
        updates.onLocationResult(LocationResult.create(Collections.emptyList()));
        assertEquals(List.of("at 31.5", "location unavailable", "Location request timed out", "at 31.5", "location unavailable"), seen);
    }

    @Test
    public void strictModeViolationMessages() {
        Fragment fragment = new Fragment();
        ViewGroup container = new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication());
        // The int argument selects the message: with 1, FragmentTagViolation names a
        // non-FragmentContainerView container.
        assertEquals("Attempting to add fragment " + fragment + " to container " + container + " which is not a FragmentContainerView",
                new FragmentTagViolation(fragment, container, 1).getMessage());
        // With 0, it describes a <fragment> tag and accepts a null container.
        assertEquals("Attempting to use <fragment> tag to add fragment " + fragment + " to container null",
                new FragmentTagViolation(fragment, null, 0).getMessage());
        // 1 means set and 0 means get for retain instance; for the target fragment, 1 asks for the
        // fragment and 0 for the request code.
        assertEquals("Attempting to set retain instance for fragment " + fragment, new RetainInstanceViolation(fragment, 1).getMessage());
        assertEquals("Attempting to get retain instance for fragment " + fragment, new RetainInstanceViolation(fragment, 0).getMessage());
        assertEquals("Attempting to get target fragment from fragment " + fragment, new TargetFragmentViolation(fragment, 1).getMessage());
        assertEquals("Attempting to get target request code from fragment " + fragment, new TargetFragmentViolation(fragment, 0).getMessage());
        assertEquals(fragment, new RetainInstanceViolation(fragment, 1).fragment);
        try {
            // A null container with kind 1 throws a NullPointerException that names the container.
            new FragmentTagViolation(fragment, null, 1);
            fail("a null container is refused");
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().contains("container"));
        }
        try {
            // A null fragment throws a NullPointerException that names the fragment.
            new TargetFragmentViolation(null, 1);
            fail("a null fragment is refused");
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().contains("fragment"));
        }
    }
}
