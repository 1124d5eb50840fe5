/*
 * Tests the NativeQrScanner plugin and its capture screen. scan starts NativeQrCaptureActivity for
 * a result, and host steps stand in for the permission answer and the activity result. The tests
 * then check how the plugin maps these to text and format or to error codes. The pinch test builds
 * the capture activity directly and feeds it synthetic two-finger touch events, checking that
 * spreading turns the torch on and pinching turns it off.
 */
package com.pridatra.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Scanning through NativeQrCaptureActivity, and the capture screen's pinch torch. */
@RunWith(RobolectricTestRunner.class)
public class NativeQrScannerTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own page.
     */
    private final WebPage page = new WebPage(System.out);

    /**
     * Calls scan and then plays the host's answer; the tests read the outcome through lastReply,
     * not this return value.
     */
    private JSONObject scan(String answer) throws Exception {
        page.call("NativeQrScanner", "scan", null);
        return page.step(new JSONObject(answer));
    }

    private JSONObject lastReply() {
        return page.replies.get(page.replies.size() - 1);
    }

    @Test
    public void scanReturnsTextAndFormat() throws Exception {
        page.step(new JSONObject("{host: 'grant', permissions: ['android.permission.CAMERA']}"));
        page.call("NativeQrScanner", "scan", null);
        // scan starts the capture activity for a result, so the intent is peeked from the
        // started-for-result queue.
        Intent started = shadowOf(page.activity).peekNextStartedActivityForResult().intent;
        assertEquals(NativeQrCaptureActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("SCAN_ORIENTATION_LOCKED", false));
        assertFalse(started.getBooleanExtra("BEEP_ENABLED", true));
        assertEquals("将二维码完整放入框内 · 双指可缩放", started.getStringExtra("PROMPT_MESSAGE"));
        // resultCode -1 is Activity.RESULT_OK; the extras carry the decoded text and its format.
        page.step(new JSONObject("{host: 'activityResult', resultCode: -1,"
                + " data: {extras: {SCAN_RESULT: 'RX-2024-8841', SCAN_RESULT_FORMAT: 'QR_CODE'}}}"));
        JSONObject data = lastReply().getJSONObject("data");
        assertEquals("RX-2024-8841", data.getString("text"));
        assertEquals("QR_CODE", data.getString("format"));
    }

    @Test
    public void deniedCancelledEmptyAndSettings() throws Exception {
        // The camera permission is not granted, so scan asks first, and denying it gives
        // CAMERA_DENIED.
        scan("{host: 'answerPermissions', grant: false}");
        assertEquals("CAMERA_DENIED", lastReply().getJSONObject("error").getString("code"));

        page.step(new JSONObject("{host: 'grant', permissions: ['android.permission.CAMERA']}"));
        // resultCode 0 is Activity.RESULT_CANCELED; whitespace-only text below is treated as a
        // cancel as well.
        scan("{host: 'activityResult', resultCode: 0}");
        assertEquals("SCAN_CANCELLED", lastReply().getJSONObject("error").getString("code"));
        scan("{host: 'activityResult', resultCode: -1, data: {extras: {SCAN_RESULT: '  ', SCAN_RESULT_FORMAT: 'QR_CODE'}}}");
        assertEquals("SCAN_CANCELLED", lastReply().getJSONObject("error").getString("code"));
        // A result from a reader that gives no format
        scan("{host: 'activityResult', resultCode: -1, data: {extras: {SCAN_RESULT: '6901234567892'}}}");
        assertEquals("UNKNOWN", lastReply().getJSONObject("data").getString("format"));

        // openSettings opens this app's details page in system settings.
        assertTrue(page.call("NativeQrScanner", "openSettings", null).getJSONObject("data").getBoolean("opened"));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pridatra.doctor", settings.getDataString());
    }

    @Test
    public void pinchTogglesTorch() {
        NativeQrCaptureActivity activity = Robolectric.buildActivity(NativeQrCaptureActivity.class).setup().get();
        DecoratedBarcodeView view = activity.findViewById(R.id.zxing_barcode_scanner);
        assertNotNull(view);
        List<String> torch = new ArrayList<>();
        view.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override public void onTorchOn() { torch.add("on"); }
            @Override public void onTorchOff() { torch.add("off"); }
        });
        long t = SystemClock.uptimeMillis();
        touch(activity, t, MotionEvent.ACTION_DOWN, 300);
        // The second finger goes down as pointer index 1, shifted into the action bits.
        touch(activity, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        // Spacing is twice half, so 300 here; the threshold comments below measure from this
        // spacing, not from the 200 at pointer down.
        touch(activity, t, MotionEvent.ACTION_MOVE, 150);
        touch(activity, t, MotionEvent.ACTION_MOVE, 152); // 1.3 percent: below the threshold
        assertTrue(torch.isEmpty());
        touch(activity, t, MotionEvent.ACTION_MOVE, 200); // spread out by a third
        assertEquals("[on]", torch.toString());
        // After the torch turns on, the reference is the 400 spacing, and 220 is close to half of
        // that.
        touch(activity, t, MotionEvent.ACTION_MOVE, 110); // pinched in by half
        assertEquals("[on, off]", torch.toString());
    }

    /** Two fingers at 400 ± half, moving along x. */
    private static void touch(NativeQrCaptureActivity activity, long t, int action, float half) {
        // Only ACTION_DOWN carries a single pointer; every other action sends both fingers.
        boolean one = action == MotionEvent.ACTION_DOWN;
        int count = one ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 400 + (i == 0 ? -half : half);
            coords[i].y = 400;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
