/*
 * Read-only list of supported functions, held as integer codes.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * 手表支持的功能列表
 */
public class CRPFunctionInfo {
    private List<Integer> functionList;

    public List<Integer> getFunctionList() {
        return functionList;
    }
}
