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

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public int getWeatherId() {
        return weatherId;
    }

    public void setWeatherId(int weatherId) {
        this.weatherId = weatherId;
    }

    public int getPm25() {
        return pm25;
    }

    public void setPm25(int pm25) {
        this.pm25 = pm25;
    }
}
