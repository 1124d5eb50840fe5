/*
 * Read-only performance insights. The class holds oxygen and lactate values, age-based figures,
 * training load readings, recovery time, the end of training, and the carbohydrate and fat shares
 * of consumption. It declares no constructor or setters.
 */
package com.caltenex.ble.conn.bean;

/**
 * 运动表现洞察
 */
public class CRPPerformanceInsightsInfo {
    private float maxOxygenIntake;
    private float lactateSpeed;
    private int lactateHeartRate;
    private int age;
    private float ageEvaluationCoefficient;
    /**
     * Current, short-term and long-term load are three separate ints; the level and factor fields
     * that follow are stored beside them.
     */
    private int currentLoad;
    private int shortTermLoad;
    private int longTermLoad;
    private int trainingLoadLevel;
    private float trainingLoadFactor;
    /** 恢复时间（分钟） */
    private int recoveryTime;
    /**
     * The only long field here; the other fields are ints or floats.
     */
    private long trainingEndTime;
    /**
     * The two shares are whole-number percentages held separately; nothing here makes them add up
     * to 100.
     */
    private int carbohydrateConsumptionPercentage;
    private int fatConsumptionPercentage;
    private float metabolicCoefficient;

    public float getMaxOxygenIntake() {
        return maxOxygenIntake;
    }

    public float getLactateSpeed() {
        return lactateSpeed;
    }

    public int getLactateHeartRate() {
        return lactateHeartRate;
    }

    public int getAge() {
        return age;
    }

    public float getAgeEvaluationCoefficient() {
        return ageEvaluationCoefficient;
    }

    public int getCurrentLoad() {
        return currentLoad;
    }

    public int getShortTermLoad() {
        return shortTermLoad;
    }

    public int getLongTermLoad() {
        return longTermLoad;
    }

    public int getTrainingLoadLevel() {
        return trainingLoadLevel;
    }

    public float getTrainingLoadFactor() {
        return trainingLoadFactor;
    }

    /**
     * Minutes, so 720 means 12 hours.
     */
    public int getRecoveryTime() {
        return recoveryTime;
    }

    public long getTrainingEndTime() {
        return trainingEndTime;
    }

    public int getCarbohydrateConsumptionPercentage() {
        return carbohydrateConsumptionPercentage;
    }

    public int getFatConsumptionPercentage() {
        return fatConsumptionPercentage;
    }

    public float getMetabolicCoefficient() {
        return metabolicCoefficient;
    }
}
