/*
 * Checks firmware lookup and over-the-air update against the simulated watch, at both the plugin
 * level and directly through DfuUpgrader. Each test starts from a connected watch on 1.0.0 that is
 * listening for otaProgress events. ota() checks the example firmware source, starts the update,
 * and moves the simulated clock. It then returns the first startOta reply of that attempt, using a
 * reply index taken beforehand. progress() rebuilds the phase sequence from the saved event
 * replies. upgrade() skips the plugin and feeds generated images to DfuUpgrader.
 */
package com.pridatra.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.caltenex.ble.conn.listener.CRPBleFirmwareUpgradeListener;
import com.caltenex.ble.sim.SimulatedWatch;
import com.caltenex.dfu.DfuUpgrader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Firmware check and update of the simulated watch through DfuUpgrader over GATT. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private static final String MAC = "C0:11:22:33:44:55";
    private WebPage page;

    @Before
    public void setUp() throws Exception {
        SimulatedWatch.reset();
        // Starts the watch at 1.0.0, so the 1.1.0 example source reports an update.
        SimulatedWatch.apply(new JSONObject("{devices: [{mac: '" + MAC + "', name: 'Band 7'}], firmware: '1.0.0'}"));
        page = new WebPage(System.out);
        page.step(new JSONObject("{host: 'grant', permissions: ['android.permission.BLUETOOTH_SCAN',"
                + " 'android.permission.BLUETOOTH_CONNECT', 'android.permission.ACCESS_FINE_LOCATION']}"));
        page.step(new JSONObject("{host: 'bluetooth', on: true}"));
        page.call("CrpBand", "connect", new JSONObject().put("mac", MAC));
        // Subscribing here makes the update's progress events appear in page.replies, where
        // progress() picks them out.
        page.step(new JSONObject("{listen: 'CrpBand.otaProgress'}"));
    }

    private JSONObject call(String method, String url) throws Exception {
        // A null url sends null options, which queryFirmwareVersion, startOta and abortOta take.
        return page.call("CrpBand", method, url == null ? null : new JSONObject().put("url", url));
    }

    private String version() throws Exception {
        return call("queryFirmwareVersion", null).getJSONObject("data").getString("version");
    }

    /** Checks the example source, starts the update and lets ms pass; the startOta reply (null if none yet). */
    private JSONObject ota(long ms) throws Exception {
        assertTrue(call("checkFirmware", "file:examples/firmware/firmware.json").getJSONObject("data").getBoolean("hasNew"));
        // Only replies after this index are searched, so a startOta reply from an earlier attempt
        // in the same test is never mistaken for this one.
        int from = page.replies.size();
        call("startOta", null);
        page.advance(ms);
        return startOtaReply(from);
    }

    /**
     * Keeps the last startOta reply after from, or null if the update has not answered yet.
     */
    private JSONObject startOtaReply(int from) {
        JSONObject reply = null;
        for (JSONObject r : page.replies.subList(from, page.replies.size())) {
            if (r.optString("methodName").equals("startOta")) reply = r;
        }
        return reply;
    }

    private List<String> progress() {
        List<String> events = new ArrayList<>();
        for (JSONObject r : page.replies) {
            JSONObject data = r.optJSONObject("data");
            // Each entry joins phase and progress, e.g. "upgrading" and "50" give "upgrading50";
            // phases with no progress give just the phase name.
            if (r.optBoolean("save") && data != null) events.add(data.optString("phase") + data.optString("progress"));
        }
        return events;
    }

    @Test
    public void checksUpdatesAndReadsBackTheVersion() throws Exception {
        // The none.json source yields a bare hasNew false, with no version or notes.
        assertEquals("{\"hasNew\":false}", call("checkFirmware", "file:examples/firmware/none.json").getString("data"));
        assertEquals("1.0.0", version());
        JSONObject found = call("checkFirmware", "file:examples/firmware/firmware.json").getJSONObject("data");
        assertEquals("1.1.0", found.getString("version"));
        assertTrue(found.getString("changeNotes").startsWith("Steadier"));
        assertTrue(ota(12000).getJSONObject("data").getBoolean("completed"));
        assertEquals("[downloadStart, downloadDone, upgradeStart, upgrading0, upgrading50]", progress().toString());
        assertEquals("1.1.0", version());
        assertFalse(call("checkFirmware", "file:examples/firmware/firmware.json").getJSONObject("data").getBoolean("hasNew"));
    }

    @Test
    public void lostPacketInitErrorAndAbort() throws Exception {
        // The watch reports the first packet lost: the link drops, the upgrader reconnects and starts again from init.
        SimulatedWatch.apply(new JSONObject("{dfu: {loseLinkAtPacket: 1}}"));
        assertTrue(ota(20000).getJSONObject("data").getBoolean("completed"));
        // Entries 3 to 5 skip the download and start phases; upgrading0 appears twice because the
        // transfer restarts from init after the reconnect.
        assertEquals("[upgrading0, upgrading0, upgrading50]", progress().subList(3, 6).toString());
        assertEquals("1.1.0", version());
        // A non-zero init result is error 23.
        SimulatedWatch.apply(new JSONObject("{firmware: '1.0.0', dfu: {failType: 33, failCode: 5}}"));
        assertEquals("OTA失败(23): init error, code is 5", ota(8000).getJSONObject("error").getString("message"));
        // Aborted while waiting to reconnect after a lost packet: no reconnect follows, the watch keeps its version.
        SimulatedWatch.apply(new JSONObject("{dfu: {loseLinkAtPacket: 1}}"));
        int from = page.replies.size();
        // At 7000 ms the upgrader is still waiting to reconnect, so startOta has not replied yet.
        assertNull(ota(7000));
        assertTrue(call("abortOta", null).getBoolean("success"));
        // Ample time for a reconnect; the checks below show that none happened and the watch
        // stayed on 1.0.0.
        page.advance(20000);
        assertEquals("已中止", startOtaReply(from).getJSONObject("error").getString("message"));
        assertEquals("1.0.0", version());
        // A watch that stops answering: 120 s without traffic on DfuUpgrader's real-time Timer fail the update.
        SimulatedWatch.apply(new JSONObject("{dfu: {silent: true}}"));
        from = page.replies.size();
        assertNull(ota(8000));
        // page.advance does not move that timer, so the loop polls the wall clock for up to 130 s,
        // settling the page every 200 ms until startOta replies.
        for (long end = System.currentTimeMillis() + 130_000; startOtaReply(from) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            page.settle();
        }
        assertEquals("OTA失败(23): Transfer timed out", startOtaReply(from).getJSONObject("error").getString("message"));
    }

    @Test
    public void upgraderRunsV1WithBootModeAndEndCommand() throws Exception {
        // The watch restarts into boot mode after init, and its DFU end is answered with an end command.
        SimulatedWatch.apply(new JSONObject("{dfu: {bootMode: 1, waitEndMode: 2}}"));
        // Five progress steps, 0 to 80, come before completion, and the watch ends on the
        // requested version.
        assertEquals("[0, 20, 40, 60, 80, done]", upgrade(DfuUpgrader.MODE_V1, "2.0.0").toString());
        assertEquals("2.0.0", SimulatedWatch.get("firmware", -1));
    }

    @Test
    public void upgraderOnAndroid12WithAnAnswerToEveryPacket() throws Exception {
        // Each packet's answer comes while the next packet goes out; Android 12 reports it through the older callback.
        SimulatedWatch.apply(new JSONObject("{dfu: {replyFrequency: 1}}"));
        // SDK_INT is static, so the finally block restores it even if the upgrade assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            assertEquals("[0, 20, 40, 60, 80, done]", upgrade(DfuUpgrader.MODE_V2, "2.0.1").toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals("2.0.1", SimulatedWatch.get("firmware", -1));
    }

    /** Upgrades through DfuUpgrader to images larger than a write, so every packet goes out in chunks; the events. */
    private List<String> upgrade(int mode, String version) throws Exception {
        File dir = Files.createTempDirectory("fw").toFile();
        JSONArray images = new JSONArray();
        // sizes is indexed by id + 1: image -1 gets 20 bytes, image 0 gets 1200 and image 1 gets
        // 600, each filled from Random seeded with its id so the contents repeat on every run.
        int[] sizes = { 20, 1200, 600 };
        for (int id = -1; id < 2; id++) {
            byte[] data = new byte[sizes[id + 1]];
            new Random(id).nextBytes(data);
            Files.write(new File(dir, id + ".bin").toPath(), data);
            images.put(new JSONObject().put("path", id + ".bin").put("imageId", id));
        }
        JSONObject firmware = new JSONObject().put("version", version).put("mode", mode)
                .put("images", images).put("source", new File(dir, "fw.json").toURI().toString());
        List<String> events = new ArrayList<>();
        DfuUpgrader upgrader = SimulatedWatch.upgrade(MAC, firmware, true, new CRPBleFirmwareUpgradeListener() {
            @Override public void onFirmwareDownloadStarting() {}
            @Override public void onFirmwareDownloadComplete() {}
            @Override public void onUpgradeProgressStarting(boolean auto) {}
            @Override public void onUpgradeProgressChanged(int percent, float speed) { events.add("" + percent); }
            @Override public void onUpgradeCompleted() { events.add("done"); }
            @Override public void onUpgradeAborted() {}
            @Override public void onError(int code, String message) { events.add(code + " " + message); }
        });
        // 20000 simulated ms carries the upgrade through; disconnect then closes the upgrader's
        // link before the events are returned.
        page.advance(20000);
        upgrader.disconnect();
        return events;
    }
}
