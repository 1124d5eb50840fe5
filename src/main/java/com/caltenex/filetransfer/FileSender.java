package com.caltenex.filetransfer;

import com.caltenex.packet.PacketLengthManager;

import java.io.File;

public class FileSender extends BaseFileTransfer {

    /**
     * Static access to the private startTransfer for code outside this class.
     */
    public static void beginTransfer(FileSender sender, File file, int packetSize) {
        sender.startTransfer(file, packetSize);
    }

    @Override
    public void send(final File file) {
        startTimer();
        // The transfer starts once the packet length has been reported
        PacketLengthManager.getInstance().requestPacketLength(new StartTransferOnPacketLength(this, file));
    }

    private void startTransfer(File file, int packetSize) {
        PacketLengthManager.getInstance().release();
        loadFileBuffer(file, 0);
        setPacketLength(packetSize);
        // If loadFileBuffer leaves fileBuffer null, error code 1 is reported instead of
        // starting.
        if (fileBuffer!=null) {
            startTrans();
        } else {
            onError(1, false);
        }
    }
}
