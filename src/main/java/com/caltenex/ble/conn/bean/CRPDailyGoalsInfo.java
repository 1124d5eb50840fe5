/*
 * Plain mutable bean for three daily activity targets: steps, calories and training time. Each is
 * an int with no range check, so negative or zero goals are stored as given.
 */
package com.caltenex.ble.conn.bean;

/**
 * 每日运动目标信息
 */
public class CRPDailyGoalsInfo {

    /**
     * 步数目标
     */
    private int steps;
    /**
     * 卡路里目标
     */
    private int calories;
    /**
     * 训练时间目标
     */
    private int trainingTime;

    /**
     * The no-arg form leaves all three goals at 0, so an unset goal looks the same as a goal of
     * zero until a setter runs.
     */
    public CRPDailyGoalsInfo() {
    }

    public CRPDailyGoalsInfo(int steps, int calories, int trainingTime) {
        this.steps = steps;
        this.calories = calories;
        this.trainingTime = trainingTime;
    }

    public int getCalories() {
        return calories;
    }

    public int getSteps() {
        return steps;
    }

    public int getTrainingTime() {
        return trainingTime;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setTrainingTime(int trainingTime) {
        this.trainingTime = trainingTime;
    }

    @Override
    public String toString() {
        return "CRPDailyGoalsInfo{" +
                "steps=" + steps +
                ", calories=" + calories +
                ", trainingTime=" + trainingTime +
                '}';
    }
}
