/*
 * One upgrade image held in memory with its source path, display name and the image ID it is sent
 * under; FileProcess fills these and OTAImageComparator sorts them by that ID.
 */
package com.caltenex.ble.sifli.dfu;

/**
 * An upgrade file read into memory, with the image ID it is sent under.
 */
public class OTAFile {

    private final String filePath;
    private final String fileName;
    private final int imageID;
    private final byte[] fileData;

    public OTAFile(String filePath, String fileName, int imageID, byte[] fileData) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.imageID = imageID;
        this.fileData = fileData;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getImageID() {
        return imageID;
    }

    /**
     * Returns the stored array itself, so a caller's writes change this file's data.
     */
    public byte[] getFileData() {
        return fileData;
    }

    public int getFileLength() {
        return fileData.length;
    }
}
