package com.caltenex.ble.conn.bean;

/**
 * 本地导航信息
 */
public class CRPLocalNavigationInfo {

    /**
     * 导航内容
     */
    public static class NavigationBean {
    }
}
