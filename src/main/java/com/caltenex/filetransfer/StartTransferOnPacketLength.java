package com.caltenex.filetransfer;

import com.caltenex.packet.PacketLengthManager;

import java.io.File;

/**
 * Starts a FileSender's transfer of a file once the packet length is reported.
 */
public class StartTransferOnPacketLength implements PacketLengthManager.PacketLengthCallback {

    private final FileSender sender;
    private final File file;

    public StartTransferOnPacketLength(FileSender sender, File file) {
        this.sender = sender;
        this.file = file;
    }

    @Override
    public void onPacketLength(int packetLength) {
        FileSender.beginTransfer(sender, file, packetLength);
    }
}
