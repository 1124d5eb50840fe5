/*
 * User profile written for the device: height in cm, weight in kg, age and gender. The constructor
 * sets all four, setters can change them, and the class has no getters.
 */
package com.caltenex.ble.conn.bean;

/**
 * 用户信息
 */
public class CRPUserInfo {
    /** 身高（cm） */
    private int height;
    /** 体重（kg） */
    private int weight;
    /**
     * All four values are ints, so a weight of 70.5 kg must be rounded before it is set.
     */
    private int age;
    /** 0 男 1 女 */
    private int gender;

    public CRPUserInfo(int height, int weight, int age, int gender) {
        this.height = height;
        this.weight = weight;
        this.age = age;
        this.gender = gender;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
