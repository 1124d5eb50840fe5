package com.caltenex.filetransfer;

import android.os.Handler;
import android.os.Looper;

import com.caltenex.packet.PacketLengthManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file sent to the watch in packets of the link's packet length. Each packet goes out through
 * the TransListener, and the next one follows when the watch has taken it (onPacketSent).
 * TIMEOUT_MS without that, or without a start, ends the transfer with ERROR_TIMEOUT.
 */
public abstract class BaseFileTransfer {

    public static final int ERROR_TIMEOUT = 2;
    private static final long TIMEOUT_MS = 10000;

    public interface TransListener {
        void onPacket(byte[] packet);

        void onProgress(int percent);

        void onComplete();

        void onError(int errorCode);
    }

    /**
     * The file's bytes; the position is the next byte to send. Null when no transfer runs.
     */
    protected ByteBuffer fileBuffer;
    private int packetLength;
    private TransListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> onError(ERROR_TIMEOUT, true);

    public abstract void send(File file);

    public void setTransListener(TransListener listener) {
        this.listener = listener;
    }

    protected void startTimer() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    /**
     * Reads the file, to be sent from offset on; leaves fileBuffer null if it cannot be read.
     */
    protected void loadFileBuffer(File file, int offset) {
        fileBuffer = null;
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            fileBuffer = ByteBuffer.wrap(data);
            fileBuffer.position(offset);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void setPacketLength(int packetLength) {
        this.packetLength = packetLength;
    }

    protected void startTrans() {
        onPacketSent();
    }

    /**
     * The watch has taken the last packet: sends the next one, or completes after the last.
     */
    public void onPacketSent() {
        ByteBuffer buffer = fileBuffer;
        if (buffer == null) {
            return;
        }
        if (!buffer.hasRemaining()) {
            handler.removeCallbacks(timeout);
            fileBuffer = null;
            if (listener != null) listener.onComplete();
            return;
        }
        byte[] packet = new byte[Math.min(packetLength, buffer.remaining())];
        buffer.get(packet);
        startTimer();
        if (listener != null) {
            listener.onPacket(packet);
            listener.onProgress(buffer.position() * 100 / buffer.limit());
        }
    }

    /**
     * Ends the transfer with errorCode. releasePacketLength also stops waiting for the packet
     * length, for errors that can come before it arrived.
     */
    protected void onError(int errorCode, boolean releasePacketLength) {
        handler.removeCallbacks(timeout);
        fileBuffer = null;
        if (releasePacketLength) {
            PacketLengthManager.getInstance().release();
        }
        if (listener != null) listener.onError(errorCode);
    }
}
