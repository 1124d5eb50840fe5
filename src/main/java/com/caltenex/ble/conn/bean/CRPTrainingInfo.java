/*
 * Read-only record of one training session. It holds an id, a type, start and end times in
 * seconds, a valid time, totals for steps, distance and calories, nine per-sample series, and the
 * advanced results object. The class declares no constructor or setters.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * 训练详情
 */
public class CRPTrainingInfo {
    private int id;
    private int type;
    /** 开始时间（秒） */
    private long startTime;
    /** 结束时间（秒） */
    private long endTime;
    /** 有效时长（秒） */
    private int validTime;
    /**
     * These totals are stored separately from the series below; nothing here checks that they
     * match the series sums.
     */
    private int steps;
    /** 距离（米） */
    private int distance;
    private int calories;
    /**
     * Nine separate series; only balanceList holds Float values, and nothing here ties their
     * lengths together.
     */
    private List<Integer> hrList;
    private List<Integer> stepsList;
    private List<Integer> distanceList;
    private List<Integer> altitudeList;
    private List<Integer> verticalOscillationList;
    private List<Integer> gctList;
    private List<Integer> powerList;
    private List<Float> balanceList;
    private List<Integer> swimCountList;
    /**
     * Per-sport advanced figures live in this object's nested holders.
     */
    private CRPTrainingAdvancedInfo advancedInfo;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Example: startTime 1000 and endTime 4600 span 3600 s, but validTime is read from its own
     * field.
     */
    public int getValidTime() {
        return validTime;
    }

    public int getSteps() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }

    public List<Integer> getHrList() {
        return hrList;
    }

    public List<Integer> getStepsList() {
        return stepsList;
    }

    public List<Integer> getDistanceList() {
        return distanceList;
    }

    public List<Integer> getAltitudeList() {
        return altitudeList;
    }

    public List<Integer> getVerticalOscillationList() {
        return verticalOscillationList;
    }

    public List<Integer> getGctList() {
        return gctList;
    }

    public List<Integer> getPowerList() {
        return powerList;
    }

    public List<Float> getBalanceList() {
        return balanceList;
    }

    public List<Integer> getSwimCountList() {
        return swimCountList;
    }

    public CRPTrainingAdvancedInfo getAdvancedInfo() {
        return advancedInfo;
    }
}
