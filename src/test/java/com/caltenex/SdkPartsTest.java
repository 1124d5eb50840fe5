/*
 * Three Robolectric tests exercise SDK pieces directly: exact byte frames from the command
 * builders, the packet flow and error codes of the file sender as the shared packet length
 * changes, and the DFU task class picked for each protocol, mode and channel. PacketLengthManager
 * is a process-wide singleton, so the file test sets its length before and during each transfer.
 * The timeout case advances the main looper so the sender's wait runs out.
 */
package com.caltenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.caltenex.ble.conn.bean.CRPPhoneTrainingInfo;
import com.caltenex.ble.conn.bean.CRPSosInfo;
import com.caltenex.ble.sim.SimulatedWatch;
import com.caltenex.command.AlarmCommand;
import com.caltenex.command.CalendarCommand;
import com.caltenex.command.DeviceControlCommand;
import com.caltenex.command.SosCommand;
import com.caltenex.command.TimeSyncCommand;
import com.caltenex.command.TrainingCommand;
import com.caltenex.filetransfer.BaseFileTransfer;
import com.caltenex.filetransfer.FileSender;
import com.caltenex.packet.PacketLengthManager;
import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.task.DfuTaskFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The watch SDK's command builders, file sender and DFU task factory, called directly (no app path reaches them). */
@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {

    /**
     * Lets expected frames be written as int literals; the (byte) cast keeps the low 8 bits, so
     * 0xFE becomes -2 and 210 becomes -46.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void buildersFrameTheirCommands() throws Exception {
        // In every expected frame the second byte equals the frame's total byte count (4 here) and
        // the third is 0.
        assertArrayEquals(bytes(0xFE, 4, 0, 0x37), DeviceControlCommand.queryBattery());
        // 300 appears as 0x01 0x2C, high byte first.
        assertArrayEquals(bytes(0xFE, 8, 0, 0x95, 3, 3, 0x01, 0x2C), AlarmCommand.setAlarmTime(3, 300));
        assertArrayEquals(bytes(0xFE, 7, 0, 0xB9, 8, 3, 7), CalendarCommand.deleteCalendarEvent(7));
        assertArrayEquals(bytes(0xFE, 7, 0, 0xB9, 8, 6, 1), CalendarCommand.setCalendarState(1));
        // 1800 appears as 0x08 0x07 0 0 and 2500 as 0xC4 0x09, low byte first; heart rate 132 and
        // calories 210 are each followed by a 0 byte.
        assertArrayEquals(bytes(0xFE, 15, 0, 0xB2, 0x0D, 0x08, 0x07, 0, 0, 0xC4, 0x09, 132, 0, 210, 0),
                TrainingCommand.setPhoneTraining(SimulatedWatch.bean(CRPPhoneTrainingInfo.class,
                        new JSONObject("{time: 1800, distance: 2500, heartRate: 132, calories: 210}"), 0)));
        TimeZone zone = TimeZone.getDefault();
        // The zone is swapped for the default and restored in finally, so later tests still see
        // the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-5"));
        try { // -18000 s, two's complement, low byte first
            // -5 h × 3600 = -18000 s = 0xFFFFB9B0, which gives the four bytes B0 B9 FF FF.
            assertArrayEquals(bytes(0xFE, 10, 0, 0xBB, 7, 0, 0xB0, 0xB9, 0xFF, 0xFF), TimeSyncCommand.buildTimeZoneCommand());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Each SOS message is cut to whole characters within 35 bytes, in its own 36-byte slot.
        String cjk = new String(new char[20]).replace('\0', '中');
        byte[] sos = SosCommand.buildSosMessage(SimulatedWatch.bean(CRPSosInfo.class,
                new JSONObject().put("msgList", new org.json.JSONArray().put("").put(cjk)), 0));
        // The length byte is 113, which is 5 + 3 × 36.
        assertEquals(113, sos[1]);
        // The first slot starts at 5 and holds the empty message, so its byte count is 0.
        assertEquals(0, sos[5]);
        // The second slot starts at 41 = 5 + 36. '中' takes 3 UTF-8 bytes, so 20 of them are 60
        // bytes; 11 characters use 33 bytes, and a 12th would need 36, which is more than 35.
        assertEquals(33, sos[41]);
        // The text follows its count byte, so it starts at offset 42.
        assertEquals(cjk.substring(0, 11), new String(sos, 42, 33, "UTF-8"));
    }

    @Test
    public void fileSenderWaitsForThePacketLength() throws Exception {
        File file = File.createTempFile("watch", ".bin");
        byte[] data = new byte[25];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(file.toPath(), data);
        List<String> events = new ArrayList<>();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        FileSender sender = new FileSender();
        // Records packet sizes, percentages, completion and error codes in call order, so one
        // string comparison checks the whole sequence.
        sender.setTransListener(new BaseFileTransfer.TransListener() {
            @Override public void onPacket(byte[] packet) { got.write(packet, 0, packet.length); events.add("" + packet.length); }
            @Override public void onProgress(int percent) { events.add(percent + "%"); }
            @Override public void onComplete() { events.add("done"); }
            @Override public void onError(int errorCode) { events.add("error " + errorCode); }
        });
        PacketLengthManager lengths = PacketLengthManager.getInstance();
        // A length of 0 makes send wait, which is why no event follows send.
        lengths.setPacketLength(0);
        sender.send(file);
        assertEquals("[]", events.toString());
        // Setting the length starts the waiting transfer: 10 of 25 bytes is 40%.
        lengths.setPacketLength(10);
        sender.onPacketSent();
        sender.onPacketSent();
        lengths.setPacketLength(7); // the transfer no longer waits: no restart
        sender.onPacketSent();
        // The transfer has already reported done, so this call adds no event.
        sender.onPacketSent();
        // 25 bytes split as 10, 10 and 5 give 40%, 80% and 100%, and the packets rebuild the file
        // exactly.
        assertEquals("[10, 40%, 10, 80%, 5, 100%, done]", events.toString());
        assertArrayEquals(data, got.toByteArray());
        events.clear();
        sender.send(new File(file.getPath() + ".missing"));
        assertEquals("[error 1]", events.toString());
        // No packet length within 10 s: timed out, and a length reported later starts nothing.
        events.clear();
        lengths.setPacketLength(0);
        sender.send(file);
        // Runs the main-looper tasks due within 10 s, so the sender's wait expires and it reports
        // error 2.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        lengths.setPacketLength(10);
        assertEquals("[error 2]", events.toString());
    }

    @Test
    public void factoryPicksTheTaskOrNullForAnUnknownChannel() {
        // Each row holds the protocol type, OTA work mode and channel type, in the order they are
        // set below.
        int[][] configs = { {16, 21, 0}, {16, 0, 0}, {20, 16, 0}, {17, 23, 1}, {17, 0, 1}, {17, 19, 0}, {19, 5, 0},
                {0, 18, 0}, {0, 3, 0}, {5, 0, 2}, {5, 0, 7} };
        List<String> tasks = new ArrayList<>();
        for (int[] c : configs) {
            DfuConfig config = new DfuConfig();
            config.setProtocolType(c[0]);
            config.setOtaWorkMode(c[1]);
            config.setChannelType(c[2]);
            BaseDfuTask task = DfuTaskFactory.createTask(RuntimeEnvironment.getApplication(), config, null);
            tasks.add(task == null ? null : task.getClass().getSimpleName());
        }
        // {17, 19, 0} and {5, 0, 7} yield null. Rows with protocol 0 or 5 are told apart by mode
        // or channel, as in Channel0Mode18DfuTask and Channel2DfuTask.
        assertEquals(Arrays.asList("Protocol16SpecialModeDfuTask", "Protocol16DfuTask", "Protocol20Mode16DfuTask",
                "Protocol17Mode23DfuTask", "Protocol17DfuTask", null, "Protocol19DfuTask", "Channel0Mode18DfuTask",
                "Channel0DfuTask", "Channel2DfuTask", null), tasks);
    }
}
