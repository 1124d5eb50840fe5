/*
 * Read-only custom key setting: a key type, a state byte, a goal type byte and an int goal value.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPCustomKeyType;

/**
 * 自定义按键
 */
public class CRPCustomKeyInfo {
    private CRPCustomKeyType keyType;
    private byte state;
    private byte goalType;
    private int goalValue;

    public CRPCustomKeyType getKeyType() {
        return keyType;
    }

    /**
     * state and goalType are Java bytes, so each holds a value from -128 to 127.
     */
    public byte getState() {
        return state;
    }

    public byte getGoalType() {
        return goalType;
    }

    public int getGoalValue() {
        return goalValue;
    }
}
