/*
 * Describes a navigation icon by its path and pixel size. There is no constructor, so the fields
 * are filled through setters.
 */
package com.caltenex.ble.conn.bean;

public class CRPLocalNavigationIconInfo  {

    /**
     * 图标路径
     */
    private String dir;

    /**
     * 图标宽度
     */
    private int width;

    /**
     * 图标高度
     */
    private int height;

    public String getDir() {
        return dir;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // An unset dir prints as dir='null' and unset sizes print as 0, because the fields keep
        // their defaults until the setters run.
        return "CRPLocalNavigationIconInfo{" +
                "width=" + width +
                ", height=" + height +
                ", dir='" + dir + '\'' +
                '}';
    }
}
