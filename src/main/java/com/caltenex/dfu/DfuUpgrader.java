/*
 * Runs a firmware upgrade of a Bluetooth LE device through a single GATT characteristic that
 * serves as a serial channel. startUpgrade stores the request, starts a one-second watchdog timer
 * and opens GATT. GattCallback then requests a larger MTU, refreshes the cache, discovers
 * services, finds the characteristic and enables notifications, and only after the descriptor
 * write does it send the init packet or restart the image transfer, chosen by dfuState. Outgoing
 * messages are framed by writeSerialBytes and split into MTU-sized writes that continueSerialWrite
 * resumes on each write completion. Incoming notifications are reassembled and dispatched by
 * handleResponse, which walks each image through start, 548-byte data packets and end, then closes
 * with an end-wait or end exchange. All of this state lives in instance fields shared by GATT
 * callbacks, main-looper handler tasks and the timer thread.
 */
package com.caltenex.dfu;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltenex.ble.R;
import com.caltenex.ble.conn.listener.CRPBleFirmwareUpgradeListener;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.sifli.dfu.CurrentSendFile;
import com.caltenex.ble.sifli.dfu.DFUImagePath;
import com.caltenex.ble.sifli.dfu.DFUState;
import com.caltenex.ble.sifli.dfu.FileProcess;
import com.caltenex.ble.sifli.dfu.OTAFile;
import com.caltenex.ble.sifli.dfu.OTAImageComparator;
import com.caltenex.ble.sifli.dfu.Utils;
import com.caltenex.constant.GattConstants;
import com.caltenex.helper.AppContextHolder;
import com.caltenex.helper.ByteHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DFU Upgrader - BLE Over-the-Air Firmware Upgrade Protocol
 */
public class DfuUpgrader {

    /**
     * Success code: compared with the result fields of device responses and sent as the status
     * byte in outgoing end messages.
     */
    private static final int NO_ERROR_CODE = 0;
    /**
     * Reconnect attempts allowed after unexpected disconnects; reconnectCount is reset only by
     * startUpgrade, so the budget covers the whole upgrade.
     */
    private static final int MAX_RECONNECT_TIMES = 3;
    /**
     * Delay before each reconnect attempt and before completion is reported after an end-wait or
     * end command.
     */
    private static final int RECONNECT_DELAY_MS = 3000;
    /**
     * Starting value and lower bound of the watchdog limit, because setMaxWaitSeconds only ever
     * raises it.
     */
    private static final int DEFAULT_MAX_WAIT_SECONDS = 120;
    /**
     * Watchdog tick period; each tick without device activity adds one to waitCounter.
     */
    private static final int TIMER_INTERVAL_MS = 1000;
    /**
     * Boot value at which continueSerialWrite does not restart the transfer once the init-complete
     * message has gone out.
     */
    private static final int BOOT_MODE_DEFAULT = 1;
    /**
     * Image bytes per data packet, also used to count packets for progress; a 1200-byte image
     * gives 1200 / 548 = 2 rem 104, so 3 packets.
     */
    private static final int IMAGE_PACKET_SIZE = 548;

    /**
     * MODE_V1 selects the type-14 init message and init-complete type 2; any other mode takes the
     * type-32 init path answered by a type-33 response.
     */
    public static final int MODE_V2 = 2;
    public static final int MODE_V1 = 1;

    // =========================================================================
    // Instance Fields
    // =========================================================================
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private CRPBleFirmwareUpgradeListener listener;
    /**
     * Images in OTAImageComparator order; the entry with image ID -1 carries the init data and is
     * skipped as an image by sendNextDfuImage.
     */
    private ArrayList<OTAFile> otaFileList;
    /**
     * Zero-based index of the data packet being sent within currentFile; it goes on the air as
     * packetIndex + 1.
     */
    int packetIndex;
    /**
     * Packets belonging to images listed before currentFile, added to packetIndex to get overall
     * progress.
     */
    int packetsBeforeImage;
    /**
     * Index of the next otaFileList entry; sendNextDfuImage increments it as soon as it takes
     * currentFile.
     */
    int imageIndex;
    /**
     * True while the packet just framed is not the image's last, so a finished write makes
     * continueSerialWrite send the next packet without waiting for a data response.
     */
    boolean hasMorePackets;
    OTAFile currentFile;
    CurrentSendFile currentSendFile;
    /**
     * Set before the MTU request so that onMtuChanged starts cache refresh and discovery only
     * after this code asked for an MTU.
     */
    boolean mtuRequested;
    private BluetoothGattCharacteristic serialCharacteristic;
    private String deviceAddress;
    /**
     * Paths given to startUpgrade; loadFilesAndSendInit reloads otaFileList from them on every
     * init.
     */
    ArrayList<DFUImagePath> imagePaths;
    /**
     * Only startUpgrade resets this count, so a session that reconnects three times fails on its
     * next unexpected disconnect.
     */
    private int reconnectCount = 0; // reconnect count
    private int upgradeMode;
    /**
     * The callback keeps only a weak reference back to this upgrader.
     */
    private GattCallback gattCallback = new GattCallback(this);
    private boolean initialized = false;
    /**
     * States used here: 1 at start and after a disconnect in state 3, 11 once init-complete is
     * sent, 3 while restartTransfer runs, and 4 on completion, which stops reconnects.
     */
    DFUState dfuState = new DFUState();
    /**
     * Main-looper handler that runs every delayed step; disconnect clears all pending tasks from
     * it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Boot value taken from init, extended-init or resume responses.
     */
    private int bootMode = 0;
    /**
     * Message currently being written; writeSerialBytes replaces it, so only one framed message
     * can be in flight at a time.
     */
    private byte[] serialBuffer;
    private int serialBufferLength;
    /**
     * Offset of the next unsent byte in serialBuffer; it equals serialBufferLength once the whole
     * message has been handed to the stack.
     */
    private int serialWriteOffset = 0;
    /**
     * Resume values parsed from type-4 and type-33 responses; the code here stores and logs them.
     */
    private int resumeFlag;
    private int restartFlag;
    private int resumeImageCount;
    private int resumeImageId;
    private int replyFrequency;
    /**
     * Byte 6 of an 8-byte image start response. Mode 0 makes sendTransmissionEndWait schedule
     * completion itself, and mode 2 makes a type-13 reply get answered with an end command.
     */
    private int waitEndMode = 0;
    /**
     * Packet count of all real images, used as the progress denominator.
     */
    int totalPacketCount;
    /**
     * Together with lostCheckIndex, suppresses a repeated link-lose check with the same index that
     * arrives within 2000 ms.
     */
    private long lastRepeatTime;
    private int lostCheckIndex;
    private int lostCheckValue;
    /**
     * Reassembly state for multi-chunk notifications: write offset, length announced in the first
     * chunk, and the destination buffer.
     */
    int reassemblyOffset;
    int expectedLength;
    byte[] reassemblyBuffer;
    /**
     * Seconds of silence the watchdog tolerates before it reports a timeout.
     */
    private int maxWaitSeconds = DEFAULT_MAX_WAIT_SECONDS;
    /**
     * Set by setMtuPayloadSize; each write holds this many bytes, counting the 2- or 4-byte chunk
     * header.
     */
    private int mtuPayloadSize; // MTU payload size
    /**
     * Byte 0 of the latest notification chunk; handleResponse acts only when it is 1.
     */
    private int frameType;
    /**
     * Byte 7 of an 8-byte image start response; the value 1 ends the image without sending any
     * data.
     */
    private int imageSkipFlag;

    private Timer timer;
    /**
     * Ticks since the last device activity, guarded by the synchronized reset and check methods.
     */
    private int waitCounter = 0;

    // =========================================================================
    // Constructor
    // =========================================================================
    public DfuUpgrader(Context context) {
        // Only stores the context; the adapter and connection are set up by startUpgrade.
        this.context = context;
    }

    /**
     * Sums a ceiling division per file, skipping the ID -1 init entry. Files of 1096 and 100 bytes
     * give 2 + 1 = 3 packets.
     */
    private int countTotalPacketsForAllImages(ArrayList<OTAFile> files, int bytesPerPacket) {
        int totalPackets = 0;
        for (OTAFile file : files) {
            if (file.getImageID() != -1) {
                int fileLength = file.getFileLength();
                int extraPacket = (fileLength % bytesPerPacket == 0) ? 0 : 1;
                totalPackets += fileLength / bytesPerPacket + extraPacket;
            }
        }
        BleLog.d("all file len " + totalPackets);
        return totalPackets;
    }

    /**
     * Returns the first match, or null. Both init senders call getFileData on the result directly,
     * so they require an entry with ID -1.
     */
    private OTAFile findFileByImageId(ArrayList<OTAFile> files, int imageId) {
        for (OTAFile file : files) {
            if (file.getImageID() == imageId) {
                return file;
            }
        }
        return null;
    }

    /**
     * Past the last packet it sends the image end, with a flag saying whether more images follow.
     * Otherwise it marks whether this is the last packet, sends it with a one-based index and
     * reports progress. For a 3-packet image, index 2 clears hasMorePackets, and the type-11
     * response then advances to 3, which triggers the end.
     */
    private void sendImageDataPacket(int packetIndex) {
        if (currentSendFile.getTotalCount() <= packetIndex) {
            BleLog.d("sendDfuImageData complete ");
            sendImageEnd(currentFile.getImageID(), hasUnsentImage());
            return;
        }
        if ((packetIndex + 1) == currentSendFile.getTotalCount()) {
            BleLog.d("last packet "
                    + (FileProcess.getFileSize(currentFile.getFilePath()) - packetIndex * IMAGE_PACKET_SIZE));
            hasMorePackets = false;
        } else {
            hasMorePackets = true;
        }
        BleLog.d("sendDfuImageData index: " + packetIndex);
        sendImagePacket(currentFile.getImageID(), packetIndex + 1, currentSendFile.getData(packetIndex));
        reportProgress();
    }

    /**
     * Target of the delayed task that reconnect posts; it reopens GATT to the stored address.
     */
    private void connectToDeviceAddress() {
        openGatt(deviceAddress);
    }

    /**
     * Posted by sendEndCommand, so completion is reported RECONNECT_DELAY_MS after the end command
     * is written.
     */
    private void finishUpgradeAfterDelay() {
        completeUpgrade();
    }

    /**
     * Runs after every write completion. Once the whole message is out, it either starts imaging
     * (after init-complete with a boot value other than 1) or sends the next data packet.
     * Otherwise it sends the next slice. With a payload size of 244 and a 600-byte message, the
     * first write carried 240 bytes; then comes a middle slice of 242 (offset 482) and a final
     * slice of 118 (a 120-byte write).
     */
    private void continueSerialWrite() {
        if (serialWriteOffset >= serialBufferLength) {
            // With boot value 1 nothing continues here; the next step comes from a later
            // reconnect, whose descriptor-write step sees state 11 and calls restartTransfer.
            if (dfuState.getState() == 11 && bootMode != BOOT_MODE_DEFAULT) {
                restartTransfer();
            } else if (hasMorePackets) {
                packetIndex++;
                BleLog.d("onCharacteristicWrite countCurrent: " + packetIndex);
                sendImageDataPacket(packetIndex);
            }
        } else {
            int remaining = serialBufferLength - serialWriteOffset;
            // Continuation chunks carry a 2-byte header (frame 1, chunk type 2 middle or 3 last),
            // unlike the 4-byte header of the first chunk.
            if (remaining > mtuPayloadSize - 2) {
                // middle part of a split packet
                byte[] packet = new byte[mtuPayloadSize];
                packet[0] = 1;
                packet[1] = 2;
                System.arraycopy(serialBuffer, serialWriteOffset, packet, 2, mtuPayloadSize - 2);
                serialWriteOffset += mtuPayloadSize - 2;
                writeSerialCharacteristic(packet);
            } else {
                // last part of a split packet
                byte[] packet = new byte[remaining + 2];
                packet[0] = 1;
                packet[1] = 3;
                System.arraycopy(serialBuffer, serialWriteOffset, packet, 2, remaining);
                serialWriteOffset = serialBufferLength;
                writeSerialCharacteristic(packet);
            }
        }
    }

    /**
     * Called on the first successful notification setup while in state 1. Missing or empty images
     * end the session with error 17; otherwise it counts all packets for progress and sends the
     * init message for the selected mode.
     */
    private void loadFilesAndSendInit() {
        otaFileList = getOtaFiles(imagePaths);
        if (otaFileList == null) {
            BleLog.e("otaFileList is null!");
            notifyError(17, "Firmware is null!");
            return;
        }
        totalPacketCount = countTotalPacketsForAllImages(otaFileList, IMAGE_PACKET_SIZE);
        BleLog.d("countAll: " + totalPacketCount);
        hasMorePackets = false;
        if (upgradeMode == MODE_V1) {
            sendInitPacketV1();
        } else {
            sendInitPacketV2();
        }
    }

    /**
     * Frames a type-32 message: the type, the init data length, then the init data of the ID -1
     * entry; the device answers with type 33.
     */
    private void sendInitPacketV2() {
        byte[] fileData = findFileByImageId(otaFileList, -1).getFileData();
        BleLog.d("sendDfuImageInitOfV2 " + fileData.length);
        byte[] initPacket = new byte[fileData.length + 4];
        Utils.addShortToByteArray(32, initPacket, 0);
        Utils.addShortToByteArray(fileData.length, initPacket, 2);
        System.arraycopy(fileData, 0, initPacket, 4, fileData.length);
        writeSerialBytes(initPacket);
    }

    /**
     * Type-12 message with a single success byte. For wait-end mode 0, completion is scheduled
     * here; for other modes, completion waits for the device's type-13 message.
     */
    private void sendTransmissionEndWait() {
        BleLog.d("sendDfuImageTransmissionEndWait: " + waitEndMode);
        byte[] packet = new byte[5];
        Utils.addShortToByteArray(12, packet, 0);
        Utils.addShortToByteArray(1, packet, 2);
        packet[4] = NO_ERROR_CODE;
        writeSerialBytes(packet);
        if (waitEndMode == 0) {
            handler.postDelayed(() -> finishUpgrade(), RECONNECT_DELAY_MS);
        }
    }

    /**
     * Type-13 message carrying errorCode; completion follows after the delay whatever the device
     * replies.
     */
    private void sendEndCommand(int errorCode) {
        BleLog.d("sendDfuEndCommand " + errorCode);
        byte[] packet = new byte[5];
        Utils.addShortToByteArray(13, packet, 0);
        Utils.addShortToByteArray(1, packet, 2);
        packet[4] = (byte) errorCode;
        writeSerialBytes(packet);
        handler.postDelayed(() -> finishUpgradeAfterDelay(), RECONNECT_DELAY_MS);
    }

    /**
     * Type-36 message with a 2-byte payload holding the check index.
     */
    private void sendLinkLoseResponse(int checkIndex) {
        BleLog.d("sendDfuLinkLoseResponse");
        byte[] packet = new byte[6];
        Utils.addShortToByteArray(36, packet, 0);
        Utils.addShortToByteArray(2, packet, 2);
        Utils.addShortToByteArray(checkIndex, packet, 4);
        writeSerialBytes(packet);
    }

    /**
     * Target of the delayed task posted by sendTransmissionEndWait.
     */
    private void finishUpgrade() {
        completeUpgrade();
    }

    /**
     * Adds the packets of earlier images to the current index and scales to percent. For example,
     * 10 earlier packets plus index 5 out of 40 total gives 1500 / 40 = 37. The result is clamped
     * to 0 to 100, and the second argument is always 1.0.
     */
    private void reportProgress() {
        if (listener != null) {
            int progress = ((packetIndex + packetsBeforeImage) * 100) / totalPacketCount;
            if (progress < 0) progress = 0;
            listener.onUpgradeProgressChanged(progress <= 100 ? progress : 100, 1.0f);
        }
    }

    /**
     * With an empty address, or once three attempts have been used, it ends the session with error
     * 23. Otherwise it schedules a reconnect three seconds later; notifyError's disconnect would
     * drop that task.
     */
    private void reconnect() {
        BleLog.e("delayConnectDevice addrss: " + deviceAddress);
        if (TextUtils.isEmpty(deviceAddress)) {
            notifyError(23, "address is null!");
            return;
        } else if (reconnectCount < MAX_RECONNECT_TIMES) {
            reconnectCount++;
            handler.postDelayed(() -> connectToDeviceAddress(), RECONNECT_DELAY_MS);
            return;
        } else {
            notifyError(23, "reconnect times exceeded!");
            return;
        }
    }

    /**
     * Set the maximum wait time in seconds
     */
    public void setMaxWaitSeconds(int seconds) {
        // Values at or below 120 are ignored, so the limit never falls below the default.
        if (DEFAULT_MAX_WAIT_SECONDS < seconds) {
            maxWaitSeconds = seconds;
        }
    }

    /**
     * Disconnect from the device; steps still waiting (a reconnect, a delayed finish) are dropped
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        // Stopping the timer ends the watchdog, so no timeout error follows a deliberate
        // disconnect.
        cancelTimer();
    }

    @SuppressLint("MissingPermission")
    private void writeSerialCharacteristic(byte[] data) {
        // A missing characteristic or connection ends the whole session with error 23, not just
        // this write.
        if (serialCharacteristic == null || bluetoothGatt == null) {
            BleLog.e("gattCharacteristic or bluetoothGatt is null!");
            notifyError(23, "gattCharacteristic or bluetoothGatt is null!");
            return;
        }
        serialCharacteristic.setValue(data);
        // No-response writes; the chunking still relies on onCharacteristicWrite firing after each
        // write so that continueSerialWrite can send the next slice.
        serialCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        bluetoothGatt.writeCharacteristic(serialCharacteristic);
    }

    /**
     * Get the list of files to be upgraded
     */
    private ArrayList<OTAFile> getOtaFiles(ArrayList<DFUImagePath> dfuImagePaths) {
        ArrayList<OTAFile> files = FileProcess.getImageFile(dfuImagePaths, context, 0);
        // An empty list is turned into null so that loadFilesAndSendInit reports error 17 for both
        // cases.
        if (files == null || files.isEmpty()) {
            return null;
        }
        // The resulting order is the order in which images are sent, and it is the order that
        // countPacketsBefore walks.
        Collections.sort(files, new OTAImageComparator());
        return files;
    }

    /**
     * Synchronized because the timer thread and GATT callbacks both touch waitCounter. With a
     * limit of 120, ticks 1 to 120 count up and tick 121 reports the timeout; notifyError then
     * cancels the timer, so the timeout is reported once.
     */
    private synchronized void checkWaitTimeout() {
        BleLog.d("waitTime: " + waitCounter);
        if (waitCounter < maxWaitSeconds) {
            waitCounter++;
        } else {
            BleLog.d("trans time out!");
            notifyError(23, AppContextHolder.getContext().getString(R.string.trans_timeout_msg));
        }
    }


    /**
     * Fails when the system has no Bluetooth service or adapter; startUpgrade then returns false
     * without touching any state.
     */
    private boolean initBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            BleLog.e("Unable to initialize BluetoothManager.");
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            BleLog.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Calls the non-public refresh method of BluetoothGatt by reflection; a missing method or any
     * failure is only logged.
     */
    public void refreshGattCache(BluetoothGatt gatt) {
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            boolean result = (Boolean) refreshMethod.invoke(gatt);
            BleLog.d("Refreshing result: " + result);
        } catch (Exception e) {
            BleLog.e("An exception occurred while refreshing device");
            e.printStackTrace();
        }
    }

    /**
     * Turns the ATT MTU into usable bytes per write: above 247 it caps at 244; from 23 to 247 it
     * subtracts the 3-byte ATT header (185 gives 182); below 23 it uses 20.
     */
    private void setMtuPayloadSize(int mtu) {
        if (mtu > 247) {
            mtu = 244;
        } else if (mtu >= 23) {
            mtu -= 3;
        } else {
            mtu = 20;
        }
        mtuPayloadSize = mtu;
    }

    /**
     * True only when a buffer exists and length bytes fit after reassemblyOffset, so a middle or
     * last chunk with no first chunk before it is rejected.
     */
    private boolean fitsReassemblyBuffer(int length) {
        return reassemblyBuffer != null && reassemblyOffset >= 0 && length >= 0
                && length <= reassemblyBuffer.length - reassemblyOffset;
    }

    private static boolean isShorterThan(byte[] data, int minLength) {
        if (data.length < minLength) {
            BleLog.e("response too short: " + data.length + ", expect at least " + minLength);
            return true;
        }
        return false;
    }

    /**
     * Byte 0 is the frame type and byte 1 the chunk type, matching what writeSerialBytes sends: 0
     * whole, 1 first, 2 middle, 3 last. Whole and first chunks carry a 2-byte length at offset 2.
     * The method returns the payload only when a message is complete; for example, length 300, a
     * first chunk carrying 240 and a last chunk carrying 60 end at offset 300.
     */
    private byte[] reassembleResponse(byte[] chunk) {
        if (chunk == null || chunk.length < 2) {
            BleLog.e("chunk length error");
            return null;
        }
        frameType = chunk[0];
        int chunkType = chunk[1];
        if (chunkType == 0) {
            // whole message in one chunk
            if (chunk.length < 4) {
                BleLog.e("chunk length error");
                return null;
            }
            expectedLength = Utils.getUnsignedShortFromByteArray(chunk, 2);
            // Extra bytes after the announced length are ignored; only a chunk shorter than
            // announced is rejected.
            if (expectedLength > chunk.length - 4) {
                BleLog.e("length error, chunk: " + (chunk.length - 4) + ", expect: " + expectedLength);
                return null;
            }
            reassemblyBuffer = new byte[expectedLength];
            System.arraycopy(chunk, 4, reassemblyBuffer, 0, expectedLength);
            return reassemblyBuffer;
        } else if (chunkType == 1) {
            if (chunk.length < 4) {
                BleLog.e("chunk length error");
                return null;
            }
            reassemblyOffset = 0;
            expectedLength = Utils.getUnsignedShortFromByteArray(chunk, 2);
            reassemblyBuffer = new byte[expectedLength];
            BleLog.d("receiveDataLen " + expectedLength);
            if (!fitsReassemblyBuffer(chunk.length - 4)) {
                BleLog.e("length error, chunk: " + (chunk.length - 4) + ", expect: " + expectedLength);
                // Dropping the buffer makes every later middle or last chunk of this message fail
                // the fit check.
                reassemblyBuffer = null;
                return null;
            }
            System.arraycopy(chunk, 4, reassemblyBuffer, 0, chunk.length - 4);
            reassemblyOffset += chunk.length - 4;
            return null;
        } else if (chunkType == 2) {
            if (!fitsReassemblyBuffer(chunk.length - 2)) {
                BleLog.e("length error, offset: " + reassemblyOffset + ", expect: " + expectedLength);
                return null;
            }
            System.arraycopy(chunk, 2, reassemblyBuffer, reassemblyOffset, chunk.length - 2);
            reassemblyOffset += chunk.length - 2;
            return null;
        } else if (chunkType == 3) {
            if (!fitsReassemblyBuffer(chunk.length - 2)) {
                BleLog.e("length error, offset: " + reassemblyOffset + ", expect: " + expectedLength);
                return null;
            }
            System.arraycopy(chunk, 2, reassemblyBuffer, reassemblyOffset, chunk.length - 2);
            reassemblyOffset += chunk.length - 2;
            // A last chunk that leaves the message short is rejected; an overlong one already
            // failed the fit check.
            if (reassemblyOffset != expectedLength) {
                BleLog.e("length error, final: " + reassemblyOffset + ", expect: " + expectedLength);
                return null;
            }
            BleLog.d("receive finish");
            return reassemblyBuffer;
        }
        return null;
    }

    /**
     * Type-6 message with a 10-byte payload: a 4-byte total size, a 4-byte packet count, a zero
     * byte and a one-byte image ID. The device answers with type 7.
     */
    private void sendImageStart(int fileSize, int totalPackets, int imageId) {
        BleLog.d("send dfu start id " + imageId + ", count " + totalPackets + ", len " + fileSize);
        BleLog.d("IMG ID: " + imageId);
        byte[] packet = new byte[14];
        Utils.addShortToByteArray(6, packet, 0);
        Utils.addShortToByteArray(10, packet, 2);
        Utils.addIntToByteArray(fileSize, packet, 4);
        Utils.addIntToByteArray(totalPackets, packet, 8);
        packet[12] = 0;
        packet[13] = (byte) imageId;
        writeSerialBytes(packet);
    }

    /**
     * The 4-byte header (frame 1, chunk type, 2-byte length) limits a message to 65535 bytes. A
     * message that fits in one write goes as chunk type 0; a 5-byte message becomes a single
     * 9-byte write. A longer one starts with chunk type 1 carrying mtuPayloadSize - 4 bytes, and
     * continueSerialWrite sends the rest.
     */
    private void writeSerialBytes(byte[] data) {
        int payloadLength = data.length;
        int packetLength = payloadLength + 4;
        if (packetLength > 65535) {
            BleLog.e("serial length over");
            return;
        }
        this.serialBuffer = data;
        this.serialBufferLength = payloadLength;
        BleLog.d("sendToSerial: " + ByteHelper.toHexString(data));
        BleLog.d("sendToSerial writeSerialBytesLen: " + serialBufferLength);
        if (packetLength <= mtuPayloadSize) {
            byte[] packet = new byte[packetLength];
            packet[0] = 1;
            packet[1] = 0;
            byte[] withLength = Utils.addShortToByteArray(payloadLength, packet, 2);
            System.arraycopy(data, 0, withLength, 4, payloadLength);
            // Marking the message as fully sent lets the next write completion move on to the next
            // step.
            serialWriteOffset = serialBufferLength;
            writeSerialCharacteristic(withLength);
        } else {
            byte[] packet = new byte[mtuPayloadSize];
            packet[0] = 1;
            packet[1] = 1;
            byte[] withLength = Utils.addShortToByteArray(payloadLength, packet, 2);
            System.arraycopy(data, 0, withLength, 4, mtuPayloadSize - 4);
            serialWriteOffset = mtuPayloadSize - 4;
            writeSerialCharacteristic(withLength);
        }
    }

    /**
     * Type-10 message: image ID, one-based packet index, data length, each 2 bytes, then the data.
     * The length field is data + 6, so a full 548-byte packet gives a 558-byte message.
     */
    private void sendImagePacket(int imageId, int packetIndex, byte[] data) {
        byte[] packet = new byte[data.length + 10];
        Utils.addShortToByteArray(10, packet, 0);
        Utils.addShortToByteArray(data.length + 6, packet, 2);
        Utils.addShortToByteArray(imageId, packet, 4);
        Utils.addShortToByteArray(packetIndex, packet, 6);
        Utils.addShortToByteArray(data.length, packet, 8);
        System.arraycopy(data, 0, packet, 10, data.length);
        writeSerialBytes(packet);
    }

    /**
     * Every error path ends the session: the listener hears first, then disconnect drops pending
     * handler tasks, closes GATT and stops the watchdog.
     */
    private void notifyError(int errorCode, String message) {
        if (listener != null) {
            listener.onError(errorCode, message);
        }
        disconnect();
    }

    /**
     * Type-8 message: image ID and a flag for whether more entries follow. A successful type-9
     * reply makes sendNextDfuImage move on.
     */
    private void sendImageEnd(int imageId, boolean nextImageAvailable) {
        BleLog.d("sendDfuImageEnd");
        hasMorePackets = false;
        byte[] packet = new byte[6];
        Utils.addShortToByteArray(8, packet, 0);
        Utils.addShortToByteArray(2, packet, 2);
        packet[4] = (byte) imageId;
        packet[5] = (byte) (nextImageAvailable ? 1 : 0);
        BleLog.d("sendDfuImageEnd, id " + imageId + ",more image: " + nextImageAvailable);
        writeSerialBytes(packet);
    }

    /**
     * Walks the list in order, skips the ID -1 entry and stops at the first file whose ID is at
     * least imageId, summing ceiling packet counts of the files before it. For IDs -1, 0 (1000
     * bytes) and 1, asking for image 1 gives 1 + 1 = 2.
     */
    private int countPacketsBefore(ArrayList<OTAFile> files, int imageId, int bytesPerPacket) {
        int totalPackets = 0;
        Iterator<OTAFile> fileIterator = files.iterator();
        while (true) {
            if (fileIterator.hasNext()) {
                OTAFile file = fileIterator.next();
                if (file.getImageID() == -1) {
                    continue;
                } else if (file.getImageID() >= imageId) {
                    break;
                }
                int fileLength = file.getFileLength();
                int extraPacket = (fileLength % bytesPerPacket == 0) ? 0 : 1;
                totalPackets += fileLength / bytesPerPacket + extraPacket;
            } else {
                break;
            }
        }
        return totalPackets;
    }

    /**
     * Searches every service for the characteristic with the fixed UUID string, then enables
     * notifications on it. A missing gatt, services or characteristic, or a failed enable, ends
     * the session with error 23.
     */
    private void findSerialCharacteristic(BluetoothGatt gatt) {
        if (gatt == null) {
            notifyError(23, "onServicesDiscovered gatt is null!");
            return;
        }
        List<BluetoothGattService> services = gatt.getServices();
        if (services != null && !services.isEmpty()) {

            for (BluetoothGattService service : services) {
                for (BluetoothGattCharacteristic currentCharacteristic : service.getCharacteristics()) {
                    BleLog.e("characteristic uuid: " + currentCharacteristic.getUuid().toString());
                    if (currentCharacteristic.getUuid().toString().equals("00000000-0000-0200-6473-5f696c666973")) {
                        BleLog.d("find serial trans UUID" + currentCharacteristic.getProperties());
                        serialCharacteristic = currentCharacteristic;
                        break;
                    } else if (serialCharacteristic != null) {
                        break;
                    }
                }
            }
            if (serialCharacteristic == null) {
                BleLog.e("gattCharacteristic is null");
                notifyError(23, "BluetoothGattService is null!");
                return;
            }
            if (!enableNotification(gatt, serialCharacteristic)) {
                notifyError(23, "writeDescriptor error!");
            }
        } else {
            notifyError(23, "BluetoothGattService is null!");
        }
    }

    /**
     * Because sendNextDfuImage increments imageIndex when it takes an image, this tells whether
     * another entry follows the current one.
     */
    private boolean hasUnsentImage() {
        BleLog.d("hasUnsentImage otaFileList size : " + otaFileList.size() + ", imageIndex: " + imageIndex);
        return imageIndex < otaFileList.size();
    }

    /**
     * Fails with error 23 when the adapter is missing or off. Otherwise it connects directly
     * (autoConnect false), on LE transport from API 23 and with 1M/2M PHY preference from API 26,
     * and routes all events to the shared gattCallback.
     */
    @SuppressLint("MissingPermission")
    private void openGatt(String address) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            BleLog.d("bluetoothAdapter is null or disable");
            notifyError(23, "Bluetooth disable!");
            return;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BleLog.d("gatt = device.connectGatt(autoConnect = false, TRANSPORT_LE, preferredPhy = LE_1M|LE_2M)");
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BleLog.d("gatt = device.connectGatt(autoConnect = false, TRANSPORT_LE)");
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            BleLog.d("gatt = device.connectGatt(autoConnect = false)");
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        }
        if (bluetoothGatt == null) {
            notifyError(23, "bluetoothGatt is null!");
        }
    }

    /**
     * Acts only on complete messages with frame type 1 and at least the 2-byte type and 2-byte
     * length. Each case checks the bytes it reads before reading them, and a short message is
     * logged and ignored.
     */
    @SuppressLint("MissingPermission")
    private void handleResponse(byte[] rawData) {
        byte[] data = reassembleResponse(rawData);
        if (data != null && frameType == 1 && !isShorterThan(data, 4)) {
            int type = Utils.getUnsignedShortFromByteArray(data, 0);
            int length = Utils.getUnsignedShortFromByteArray(data, 2);
            int result;
            switch (type) {
                // A success result starts data only for an 8-byte response; a shorter success
                // response leaves the transfer waiting.
                case 7: // image start response
                    if (isShorterThan(data, 6)) {
                        break;
                    }
                    result = Utils.getUnsignedShortFromByteArray(data, 4);
                    BleLog.d("SIFLI_DFU_IMAGE_SEND_START_RESPONSE " + result);
                    BleLog.d("image start rsp " + result);
                    if (result != NO_ERROR_CODE) {
                        notifyError(23, "image start error, code is " + result);
                        break;
                    } else {
                        if (data.length == 8) {
                            waitEndMode = data[6];
                            BleLog.d("wait end mode " + waitEndMode);
                            imageSkipFlag = data[7];
                            BleLog.e("image skip " + imageSkipFlag);
                            if (imageSkipFlag == 1) {
                                BleLog.d("skip " + currentFile.getImageID());
                                sendImageEnd(currentFile.getImageID(), hasUnsentImage());
                            } else {
                                packetIndex = 0;
                                sendImageDataPacket(packetIndex);
                            }
                        }
                        break;
                    }
                // A success response stores the boot value and sends init-complete type 2, which
                // enters state 11.
                case 1: // image init response
                    BleLog.d("receiveBytes init response len " + data.length);
                    if (isShorterThan(data, 6)) {
                        break;
                    }
                    int initResult = Utils.getUnsignedShortFromByteArray(data, 4);
                    BleLog.d("image init response " + initResult);
                    if (initResult != NO_ERROR_CODE) {
                        notifyError(23, "init error, code is " + initResult);
                        break;
                    } else {
                        if (isShorterThan(data, 7)) {
                            break;
                        }
                        byte bootValue = data[6];
                        BleLog.d("receiveBytes init response, result: " + initResult + ", boot: " + bootValue);
                        bootMode = bootValue;
                        sendInitCompleteV1();
                        break;
                    }
                // Here the result is a single signed byte at offset 4, not the 2-byte field used
                // by most responses.
                case 9: // image end response
                    if (isShorterThan(data, 5)) {
                        break;
                    }
                    int endResult = data[4];
                    BleLog.d("DFU_IMAGE_END_RESPONSE " + endResult);
                    BleLog.d("image end rsp " + endResult);
                    if (endResult != NO_ERROR_CODE) {
                        notifyError(23, "image end error, code is " + endResult);
                    } else {
                        sendNextDfuImage();
                    }
                    break;
                // Moving packetIndex to the total count makes sendImageDataPacket send the image
                // end instead of data.
                case 11: // image packet data response
                    if (isShorterThan(data, 6)) {
                        break;
                    }
                    result = Utils.getUnsignedShortFromByteArray(data, 4);
                    BleLog.d("DFU_IMAGE_PACKET_DATA_RESPONSE " + result);
                    if (result != NO_ERROR_CODE) {
                        notifyError(23, "image data error, code is " + result);
                    } else if (packetIndex + 1 == currentSendFile.getTotalCount()
                            && serialWriteOffset >= serialBufferLength) {
                        // Write completions move through the packets; a data response moves on
                        // only once the last packet has gone out whole.
                        packetIndex++;
                        sendImageDataPacket(packetIndex);
                    }
                    break;
                // An abort is only logged; the session keeps waiting until the watchdog or another
                // message acts.
                case 37: // dfu abort
                    if (isShorterThan(data, 6)) {
                        break;
                    }
                    int abortReason = Utils.getUnsignedShortFromByteArray(data, 4);
                    BleLog.d("dfu abort with " + abortReason);
                    BleLog.d("dfu abort " + abortReason);
                    break;
                // Wait-end mode 2 answers with an end command and completes after the delay; any
                // other mode completes at once.
                case 13: // dfu end
                    if (isShorterThan(data, 5)) {
                        break;
                    }
                    result = data[4];
                    BleLog.d("DFU_END " + result);
                    if (result != NO_ERROR_CODE) {
                        notifyError(23, "dfu end error, code is " + result);
                    } else if (waitEndMode == 2) {
                        sendEndCommand(NO_ERROR_CODE);
                    } else {
                        completeUpgrade();
                    }
                    break;
                // Needs 12 bytes: a 2-byte value at 6 and a 4-byte index at 8. The same index
                // within 2000 ms counts as a repeat, so index 50 at t and t+1500 disconnects once,
                // but again at t+2500.
                case 35: // link lose check
                    if (isShorterThan(data, 12)) {
                        break;
                    }
                    lostCheckValue = Utils.getUnsignedShortFromByteArray(data, 6);
                    if (lostCheckIndex == Utils.getIntFromByteArray(data, 8) && System.currentTimeMillis() - lastRepeatTime < 2000) {
                        BleLog.e("repeat message, ignore");
                    } else {
                        lostCheckIndex = Utils.getIntFromByteArray(data, 8);
                        lastRepeatTime = System.currentTimeMillis();
                        BleLog.e("lost check at index " + lostCheckIndex);
                        // The deliberate disconnect reaches onConnectionStateChange, which
                        // reconnects because the state is not 4.
                        bluetoothGatt.disconnect();
                    }
                    break;
                // A successful response's layout depends on its length field: 8 gives a 2-byte
                // count at 8 and an ID at 10; 12 gives a 4-byte count at 8, an ID at 12 and a
                // reply frequency at 13; any other length stops after storing boot and restart.
                case 4: // resume response
                    BleLog.d("receiveBytes resume response");
                    if (isShorterThan(data, 6)) {
                        break;
                    }
                    if (Utils.getUnsignedShortFromByteArray(data, 4) != NO_ERROR_CODE) {
                        break;
                    } else {
                        if (isShorterThan(data, 8)) {
                            break;
                        }
                        bootMode = data[6];
                        restartFlag = data[7];
                        BleLog.d("resume message len " + length);
                        if (length == 8) {
                            if (isShorterThan(data, 11)) {
                                break;
                            }
                            resumeImageCount = Utils.getUnsignedShortFromByteArray(data, 8);
                            resumeImageId = data[10];
                            BleLog.d("resume rsp, img id " + resumeImageId + ", img num " + resumeImageCount);
                        } else if (length == 12) {
                            if (isShorterThan(data, 14)) {
                                break;
                            }
                            resumeImageCount = Utils.getIntFromByteArray(data, 8);
                            resumeImageId = data[12];
                            replyFrequency = data[13];
                            BleLog.d("resume rsp, img id " + resumeImageId + ", img num " + replyFrequency + ",reply freq " + replyFrequency);
                        } else {
                            BleLog.d("fail to resume due to get bytes errorCode");
                            break;
                        }
                        BleLog.d("resume rsp: boot " + bootMode + ", resume restart " + restartFlag);
                        break;
                    }
                // A success response needs 16 bytes: resume, restart, 4-byte count, ID, reply
                // frequency, boot and a remote version byte. Init-complete type 34 then follows,
                // entering state 11.
                case 33: // extended init response
                    BleLog.d("bytes length " + data.length);
                    if (isShorterThan(data, 6)) {
                        break;
                    }
                    result = Utils.getUnsignedShortFromByteArray(data, 4);
                    BleLog.d("dfu init rsp ext result " + result);
                    if (result == NO_ERROR_CODE) {
                        if (isShorterThan(data, 16)) {
                            break;
                        }
                        resumeFlag = data[6];
                        restartFlag = data[7];
                        resumeImageCount = Utils.getIntFromByteArray(data, 8);
                        resumeImageId = data[12];
                        replyFrequency = data[13];
                        bootMode = data[14];
                        BleLog.d("remote dfu version " + data[15]);
                        BleLog.d("dfu init rsp ext resume " + resumeFlag + ", restart " + restartFlag);
                        BleLog.d("dfu init rsp ext count " + resumeImageCount + ", id " + resumeImageId + ", rsp " + replyFrequency + ", boot " + bootMode);
                        BleLog.d("init rsp ext " + result);
                        BleLog.d("dfu init rsp ext resume " + resumeFlag + ", restart " + restartFlag);
                        BleLog.d("dfu init rsp ext count " + resumeImageCount + ", id " + resumeImageId + ", rsp " + replyFrequency + ", boot " + bootMode);
                        sendInitCompleteV2();
                    } else {
                        notifyError(23, "init error, code is " + result);
                    }
            }
        }
    }

    /**
     * Enables local notification delivery and writes the client configuration descriptor. It
     * returns false if any step fails; on success onDescriptorWrite continues the flow.
     */
    @SuppressLint("MissingPermission")
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) return false;
        int properties = characteristic.getProperties();
        if ((properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            final boolean enableStatus = gatt.setCharacteristicNotification(characteristic, true);
            if (!enableStatus) return false;
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(GattConstants.CLIENT_CHARACTERISTIC_CONFIG_UUID);
            if (clientConfig == null) return false;
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(clientConfig);
        }
        return false;
    }

    /**
     * Returns false without any callback when arguments are missing or Bluetooth is unavailable.
     * True only means the connection attempt began; progress, errors and completion arrive through
     * the listener.
     */
    public boolean startUpgrade(String address, ArrayList<DFUImagePath> imagePaths,
                                int upgradeMode, CRPBleFirmwareUpgradeListener listener) {
        if (TextUtils.isEmpty(address) || imagePaths == null || imagePaths.isEmpty() || listener == null) {
            BleLog.e("parameter error!");
            return false;
        }
        if (!initBluetoothAdapter()) {
            return false;
        }
        this.listener = listener;
        this.deviceAddress = address;
        this.upgradeMode = upgradeMode;
        this.imagePaths = imagePaths;
        reconnectCount = 0;
        dfuState.setState(1);
        startTimer();
        openGatt(address);
        return true;
    }

    /**
     * Called on every notification, write completion and connection change, so the timeout
     * measures silence rather than total time.
     */
    private synchronized void resetWaitCounter() {
        waitCounter = 0;
    }

    /**
     * Sends images from the first entry again; sendNextDfuImage skips the init entry. State 3
     * makes a disconnect during this phase fall back to state 1.
     */
    private void restartTransfer() {
        dfuState.setState(3);
        imageIndex = 0;
        hasMorePackets = false;
        sendNextDfuImage();
    }

    /**
     * State 4 stops later disconnects from triggering reconnects; the connection itself is left
     * open.
     */
    private void completeUpgrade() {
        dfuState.setState(4);
        if (listener != null) {
            listener.onUpgradeCompleted();
        }
        cancelTimer();
    }

    private void sendInitCompleteV1() {
        BleLog.d("sendDfuImageInitCompleteOfV1");
        byte[] packet = new byte[5];
        Utils.addShortToByteArray(2, packet, 0);
        Utils.addShortToByteArray(1, packet, 2);
        packet[4] = 1;
        // The state is set before the write, so the write completion sees state 11 in
        // continueSerialWrite.
        dfuState.setState(11);
        writeSerialBytes(packet);
    }

    private void sendInitCompleteV2() {
        BleLog.d("sendDfuImageInitCompleteOfV2");
        byte[] packet = new byte[5];
        Utils.addShortToByteArray(34, packet, 0);
        Utils.addShortToByteArray(1, packet, 2);
        packet[4] = 0;
        dfuState.setState(11);
        writeSerialBytes(packet);
    }

    private void sendInitPacketV1() {
        // Type-14 init message: the type, the init data length, then the init data of the ID -1
        // entry; the device answers with type 1.
        byte[] fileData = findFileByImageId(otaFileList, -1).getFileData();
        BleLog.d("sendDfuImageInitOfV1 " + fileData.length + ", mode 3");
        byte[] initPacket = new byte[fileData.length + 4];
        Utils.addShortToByteArray(14, initPacket, 0);
        Utils.addShortToByteArray(fileData.length, initPacket, 2);
        System.arraycopy(fileData, 0, initPacket, 4, fileData.length);
        writeSerialBytes(initPacket);
    }

    /**
     * Once every entry is used it sends the end-wait message. Otherwise it takes the next entry,
     * advances imageIndex and computes the progress base, skipping the ID -1 entry by recursion.
     * For the list [-1, 0, 1], the first call takes -1 and recurses to image 0.
     */
    private void sendNextDfuImage() {
        BleLog.d("sendNextDFUImage");
        if (!hasUnsentImage()) {
            BleLog.d("sendNextDFUImage otaFileList is null!");
            sendTransmissionEndWait();
            return;
        }
        currentFile = otaFileList.get(imageIndex);
        imageIndex++;
        packetsBeforeImage = countPacketsBefore(otaFileList, currentFile.getImageID(), IMAGE_PACKET_SIZE);
        if (currentFile.getImageID() == -1) {
            sendNextDfuImage();
            return;
        }
        // CurrentSendFile's getTotalCount and getData(i) supply the packet count and packets that
        // sendImageDataPacket sends.
        currentSendFile = new CurrentSendFile(currentFile.getFileData(), IMAGE_PACKET_SIZE, currentFile.getFileName());
        sendImageStart(currentSendFile.getTotalSize(), currentSendFile.getTotalCount(), currentFile.getImageID());
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reuses the existing timer if there is one, restarts the silence count and ticks every second
     * after a one-second delay. The ticks run on the timer's own thread.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        resetWaitCounter();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkWaitTimeout();
            }
        }, TIMER_INTERVAL_MS, TIMER_INTERVAL_MS);
    }

    /**
     * Static, with a weak reference, so pending GATT callbacks do not keep the upgrader alive;
     * several handlers close the connection when it is gone.
     */
    public static class GattCallback extends BluetoothGattCallback {
        private WeakReference<DfuUpgrader> upgraderRef;

        private static void discoverServices(BluetoothGatt gatt, DfuUpgrader upgrader) {
            // A null gatt or a refused discovery request ends the session with error 23.
            if (gatt == null || !gatt.discoverServices()) {
                BleLog.d("gatt: " + gatt);
                upgrader.notifyError(23, "discoverServices error!");
            }
        }

        private static void requestMtu(DfuUpgrader upgrader, BluetoothGatt gatt) {
            // The flag is set before the request so that onMtuChanged can tell this request's
            // reply apart.
            upgrader.mtuRequested = true;
            gatt.requestMtu(247);
        }

        private static void refreshGatt(DfuUpgrader upgrader, BluetoothGatt gatt) {
            upgrader.refreshGattCache(gatt);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BleLog.d("onServicesDiscovered: " + status);
            DfuUpgrader upgrader = upgraderRef.get();
            if (upgrader == null) {
                return;
            }
            // A discovery status other than success is not checked; the characteristic search
            // decides.
            upgrader.findSerialCharacteristic(gatt);
        }

        public GattCallback(DfuUpgrader upgrader) {
            upgraderRef = new WeakReference<>(upgrader);
        }

        /**
         * Android before 13 reports notifications here only.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Forwards to the three-argument form so that both callback versions share one
            // handler.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] data = characteristic.getValue();
            BleLog.i("onCharacteristicChanged: " + ByteHelper.toHexString(data));
            DfuUpgrader upgrader = upgraderRef.get();
            if (upgrader == null) {
                return;
            }

            // Only notifications from the serial characteristic count, and handling finishes
            // before the watchdog is reset.
            if (characteristic.getUuid().equals(upgrader.serialCharacteristic.getUuid())) {
                upgrader.handleResponse(characteristic.getValue());
                upgrader.resetWaitCounter();
            }
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] data = characteristic.getValue();
            BleLog.i("onCharacteristicWrite: " + ByteHelper.toHexString(data));
            DfuUpgrader upgrader = upgraderRef.get();
            if (upgrader == null) {
                return;
            }

            // Each completed write of the serial characteristic drives the next slice or the next
            // protocol step; the descriptor values are only logged.
            if (characteristic.getUuid().equals(upgrader.serialCharacteristic.getUuid())) {
                BluetoothGattDescriptor clientConfig = upgrader.serialCharacteristic.getDescriptor(GattConstants.CLIENT_CHARACTERISTIC_CONFIG_UUID);
                int describeContents = clientConfig.describeContents();
                int permissions = clientConfig.getPermissions();
                BleLog.i("onCharacteristicWrite describeContents: " + describeContents);
                BleLog.i("onCharacteristicWrite permissions: " + permissions);
                upgrader.continueSerialWrite();
                upgrader.resetWaitCounter();
            }
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            BleLog.d("onConnectionStateChange status " + status + ", new state " + newState);
            DfuUpgrader upgrader = upgraderRef.get();
            if (upgrader == null) {
                gatt.close();
                return;
            }
            upgrader.resetWaitCounter();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The MTU request waits one second after connecting; the rest of the setup
                // continues from onMtuChanged.
                upgrader.handler.postDelayed(() -> requestMtu(upgrader, gatt), 1000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                int currentDfuState = upgrader.dfuState.getState();
                // Every disconnect before completion uses one reconnect attempt, including the
                // deliberate one after a link-lose check.
                if (currentDfuState != 4) {
                    upgrader.reconnect();
                }
                // The reconnect task runs three seconds later, so resetting state 3 to 1 here
                // makes the next descriptor write reload files and send init again.
                if (currentDfuState == 3) {
                    upgrader.dfuState.setState(1);
                }
            }
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BleLog.i("onDescriptorWrite: " + descriptor.getCharacteristic().getUuid().toString());
            DfuUpgrader upgrader = upgraderRef.get();
            if (upgrader == null) {
                gatt.close();
                return;
            }
            // Notification setup finishes each connection. After 2000 ms, state 1 starts init and
            // state 11 resumes images from the first entry; other states do nothing here.
            upgrader.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentDfuState = upgrader.dfuState.getState();
                    BleLog.d("dfuState: " + currentDfuState);
                    if (currentDfuState == 1) {
                        upgrader.loadFilesAndSendInit();
                    } else if (currentDfuState == 11) {
                        upgrader.restartTransfer();
                    }
                }
            }, 2000);
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            BleLog.i("onMtuChanged: " + mtu);
            DfuUpgrader upgrader = upgraderRef.get();
            if (upgrader == null) {
                gatt.close();
            } else if (upgrader.mtuRequested) {
                // After this code's MTU request, the cache refresh runs at one second and service
                // discovery at three; replies to other requests only update the payload size.
                upgrader.handler.postDelayed(() -> refreshGatt(upgrader, gatt), 1000);
                upgrader.handler.postDelayed(() -> discoverServices(gatt, upgrader), 3000);
            }
            if (upgrader != null) {
                // Runs for every MTU reply while the upgrader exists; a negotiated 247 gives a
                // 244-byte write.
                upgrader.setMtuPayloadSize(mtu);
            }
        }
    }
}
