/*
 * Carries a group of photo watch-face settings: photo count limits, protocol version, support
 * type, and the pixel sizes of the picture, its time and other-text areas and its thumbnail. It
 * has no constructor, so every field starts at 0 and is filled one setter at a time. The object
 * only holds and reports these values; it computes nothing from them.
 */
package com.caltenex.ble.conn.bean;

/**
 * A plain mutable holder that does not override equals, so two instances are equal only when they
 * are the same object.
 */
public class CRPJieliWatchFaceConfigInfo {

    /**
     * 最大图片个数
     */
    private int maxPhotoCount;

    /**
     * 当前图片个数
     */
    private int currentPhotoCount;

    /**
     * 协议版本
     */
    private int apiVersion;

    /**
     * 支持类型
     */
    private int supportType;

    /**
     * 图片宽度
     */
    private int width;

    /**
     * 图片高度
     */
    private int height;

    /**
     * 圆角半径
     */
    private int cornerRadius;

    /**
     * 时间宽度
     */
    private int timeWidth;

    /**
     * 时间高度
     */
    private int timeHeight;

    /**
     * 其他文本宽度
     */
    private int otherWidth;

    /**
     * 其他文本高度
     */
    private int otherHeight;

    /**
     * 缩略图宽度
     */
    private int thumbWidth;

    /**
     * 缩略图高度
     */
    private int thumbHeight;

    /**
     * 缩略图圆角半径
     */
    private int thumbCornerRadius;

    /**
     * Getters are listed alphabetically rather than in field order. Each returns the stored int
     * unchanged, so a field that was never set reads 0.
     */
    public int getApiVersion() {
        return apiVersion;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getCurrentPhotoCount() {
        return currentPhotoCount;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxPhotoCount() {
        return maxPhotoCount;
    }

    public int getOtherHeight() {
        return otherHeight;
    }

    public int getOtherWidth() {
        return otherWidth;
    }

    public int getSupportType() {
        return supportType;
    }

    public int getThumbCornerRadius() {
        return thumbCornerRadius;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public int getTimeHeight() {
        return timeHeight;
    }

    public int getTimeWidth() {
        return timeWidth;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Setters store any int as given, negatives included. Nothing ties currentPhotoCount to
     * maxPhotoCount, or the thumbnail sizes to the main picture size, so any such limit lies with
     * the caller.
     */
    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setCurrentPhotoCount(int currentPhotoCount) {
        this.currentPhotoCount = currentPhotoCount;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMaxPhotoCount(int maxPhotoCount) {
        this.maxPhotoCount = maxPhotoCount;
    }

    public void setOtherHeight(int otherHeight) {
        this.otherHeight = otherHeight;
    }

    public void setOtherWidth(int otherWidth) {
        this.otherWidth = otherWidth;
    }

    public void setSupportType(int supportType) {
        this.supportType = supportType;
    }

    public void setThumbCornerRadius(int thumbCornerRadius) {
        this.thumbCornerRadius = thumbCornerRadius;
    }

    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public void setTimeHeight(int timeHeight) {
        this.timeHeight = timeHeight;
    }

    public void setTimeWidth(int timeWidth) {
        this.timeWidth = timeWidth;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // Fields print in a different order than they are declared: the three thumbnail values
        // come right after cornerRadius, ahead of the time and other-text sizes. Read log lines by
        // field name, not by position.
        return "CRPJieliWatchFaceConfigInfo{" +
                "maxPhotoCount=" + maxPhotoCount +
                ", currentPhotoCount=" + currentPhotoCount +
                ", apiVersion=" + apiVersion +
                ", supportType=" + supportType +
                ", width=" + width +
                ", height=" + height +
                ", cornerRadius=" + cornerRadius +
                ", thumbWidth=" + thumbWidth +
                ", thumbHeight=" + thumbHeight +
                ", thumbCornerRadius=" + thumbCornerRadius +
                ", timeWidth=" + timeWidth +
                ", timeHeight=" + timeHeight +
                ", otherWidth=" + otherWidth +
                ", otherHeight=" + otherHeight +
                '}';
    }
}
