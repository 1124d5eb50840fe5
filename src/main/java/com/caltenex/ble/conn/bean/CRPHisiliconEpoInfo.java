package com.caltenex.ble.conn.bean;

/**
 * 海思 GPS 星历信息
 */
public class CRPHisiliconEpoInfo {
}
