/*
 * Loads upgrade images, from disk or from a content provider, into OTAFile objects for sending.
 * getImageFile reads each DFUImagePath fully, trims a fixed number of leading bytes and keeps the
 * path's image ID. The list keeps the order of the paths given.
 */
package com.caltenex.ble.sifli.dfu;

import android.content.Context;
import android.net.Uri;

import com.caltenex.ble.log.BleLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads upgrade files.
 */
public class FileProcess {

    public static long getFileSize(String path) {
        // File.length gives 0 for a path that does not exist, so 0 does not prove an empty file.
        return new File(path).length();
    }

    /**
     * Each path read whole, less skipBytes at its start. A content:// path goes through the
     * context's resolver. Any file that cannot be read makes the result null.
     */
    public static ArrayList<OTAFile> getImageFile(ArrayList<DFUImagePath> paths, Context context, int skipBytes) {
        ArrayList<OTAFile> files = new ArrayList<>();
        for (DFUImagePath imagePath : paths) {
            String path = imagePath.getPath();
            byte[] data;
            // Only paths beginning with content: go through the resolver; anything else is opened
            // as a plain file path.
            try (InputStream in = path.startsWith("content:")
                    ? context.getContentResolver().openInputStream(Uri.parse(path))
                    : new FileInputStream(path)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            } catch (IOException e) {
                BleLog.e("read image file failed: " + path + ", " + e);
                // One unreadable file abandons the whole list, including the files already read.
                return null;
            }
            // skipBytes must lie between 0 and the file length, or copyOfRange throws; a 100-byte
            // file with skipBytes 16 keeps bytes 16 to 99, which is 84 bytes.
            files.add(new OTAFile(path, Uri.parse(path).getLastPathSegment(), imagePath.getImageId(),
                    Arrays.copyOfRange(data, skipBytes, data.length)));
        }
        return files;
    }

    private FileProcess() {
    }
}
