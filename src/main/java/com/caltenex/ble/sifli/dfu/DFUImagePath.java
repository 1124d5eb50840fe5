package com.caltenex.ble.sifli.dfu;

/**
 * One file of a firmware upgrade: its path (a file path or a content:// URI) and the image ID it
 * is sent under; ID -1 is the init file.
 */
public class DFUImagePath {

    private final String path;
    private final int imageId;

    public DFUImagePath(String path, int imageId) {
        this.path = path;
        this.imageId = imageId;
    }

    public String getPath() {
        return path;
    }

    public int getImageId() {
        return imageId;
    }
}
