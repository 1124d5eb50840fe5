/*
 * Today's weather, which can be written but not read: city, temperature in Celsius, a weather id
 * and a PM2.5 value, set through setters.
 */
package com.caltenex.ble.conn.bean;

/**
 * 今日天气
 */
public class CRPTodayWeatherInfo {
    private String city;
    /** 温度（摄氏度） */
    private int temp;
    private int weatherId;
    private int pm25;

    public void setCity(String city) {
        this.city = city;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public void setWeatherId(int weatherId) {
        this.weatherId = weatherId;
    }

    public void setPm25(int pm25) {
        this.pm25 = pm25;
    }
}
