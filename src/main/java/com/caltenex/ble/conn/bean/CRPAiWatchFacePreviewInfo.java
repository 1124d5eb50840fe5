/*
 * Holds the width, height and corner radius of a custom watch face preview image, set once by the
 * constructor and only read back afterwards, since there are no setters.
 */
package com.caltenex.ble.conn.bean;

/**
 * 自定义表盘预览图信息
 */
public class CRPAiWatchFacePreviewInfo {

    /** 图片宽 */
    private int width;
    /** 图片高 */
    private int height;
    /** 图片四个角的圆角 */
    private int cornerRadius;

    /**
     * Values are stored as given with no checks, so zero or negative sizes pass through unchanged.
     */
    public CRPAiWatchFacePreviewInfo(int width, int height, int cornerRadius) {
        this.width = width;
        this.height = height;
        this.cornerRadius = cornerRadius;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "CRPAiWatchFacePreviewInfo{" +
                "width=" + width +
                ", height=" + height +
                ", cornerRadius=" + cornerRadius +
                '}';
    }
}
