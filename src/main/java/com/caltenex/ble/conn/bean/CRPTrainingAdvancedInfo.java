/*
 * Read-only advanced results of one training session. General figures cover aerobic and anaerobic
 * power and effect, training load, fat and carbohydrate, recovery time, training state, triathlon
 * time and type, and calories. Beside them sit nine per-sport holders: walking, running, cycling,
 * climbing, swimming, rowing machine, skipping, dumbbell and elliptical machine. Each holder is
 * its own field with its own getter, and the nested classes expose getters only. The class
 * declares no constructor or setters, so every value comes from whatever fills the fields.
 */
package com.caltenex.ble.conn.bean;

/**
 * 训练高级数据（按运动类型只有对应的一项）
 */
public class CRPTrainingAdvancedInfo {
    /**
     * Sport code for the session. This class does not map the codes to holders, so a caller must
     * pick the matching holder itself.
     */
    private int trainingType;
    /**
     * The two power values are ints, while the two effect values below are floats and can carry
     * fractions such as 2.5.
     */
    private int aerobicPower;
    private int anaerobicPower;
    private float aerobicEffect;
    private float anaerobicEffect;
    /**
     * Training load is a single int for the whole session.
     */
    private int trainingLoad;
    /**
     * fat and carbohydrate are separate ints; nothing here relates them to calories.
     */
    private int fat;
    private int carbohydrate;
    /** 恢复时间（分钟） */
    private int recoveryTime;
    /**
     * Training state is stored as a raw int code.
     */
    private int trainingState;
    /**
     * The two triathlon fields are stored as plain ints beside the general figures.
     */
    private int triathlonTime;
    private int triathlonType;
    private int calories;
    /**
     * Per-sport holders. Only the one for the session's sport is expected to carry data, so a
     * caller should not rely on the others being set.
     */
    private WalkingInfo walkingInfo;
    private RunningInfo runningInfo;
    private CyclingInfo cyclingInfo;
    private ClimbingInfo climbingInfo;
    private SwimmingInfo swimmingInfo;
    private RowingMachineInfo rowingMachineInfo;
    private SkippingInfo skippingInfo;
    private DumbbellInfo dumbbellInfo;
    private EllipticalMachineInfo ellipticalMachineInfo;

    public int getTrainingType() {
        return trainingType;
    }

    public int getAerobicPower() {
        return aerobicPower;
    }

    public int getAnaerobicPower() {
        return anaerobicPower;
    }

    public float getAerobicEffect() {
        return aerobicEffect;
    }

    public float getAnaerobicEffect() {
        return anaerobicEffect;
    }

    public int getTrainingLoad() {
        return trainingLoad;
    }

    public int getFat() {
        return fat;
    }

    public int getCarbohydrate() {
        return carbohydrate;
    }

    /**
     * Minutes, so 1440 means a full day.
     */
    public int getRecoveryTime() {
        return recoveryTime;
    }

    public int getTrainingState() {
        return trainingState;
    }

    public int getTriathlonTime() {
        return triathlonTime;
    }

    public int getTriathlonType() {
        return triathlonType;
    }

    public int getCalories() {
        return calories;
    }

    /**
     * Each holder getter returns the stored reference itself, not a copy.
     */
    public WalkingInfo getWalkingInfo() {
        return walkingInfo;
    }

    public RunningInfo getRunningInfo() {
        return runningInfo;
    }

    public CyclingInfo getCyclingInfo() {
        return cyclingInfo;
    }

    public ClimbingInfo getClimbingInfo() {
        return climbingInfo;
    }

    public SwimmingInfo getSwimmingInfo() {
        return swimmingInfo;
    }

    public RowingMachineInfo getRowingMachineInfo() {
        return rowingMachineInfo;
    }

    public SkippingInfo getSkippingInfo() {
        return skippingInfo;
    }

    public DumbbellInfo getDumbbellInfo() {
        return dumbbellInfo;
    }

    public EllipticalMachineInfo getEllipticalMachineInfo() {
        return ellipticalMachineInfo;
    }

    /**
     * 步行
     */
    public static class WalkingInfo {
        /**
         * Walking keeps step frequency and step length as ints and average speed as a float.
         */
        private int averageStepFrequency;
        private int averageStepLength;
        private float averageSpeed;

        public int getAverageStepFrequency() {
            return averageStepFrequency;
        }

        public int getAverageStepLength() {
            return averageStepLength;
        }

        public float getAverageSpeed() {
            return averageSpeed;
        }
    }

    /**
     * 跑步
     */
    public static class RunningInfo {
        /**
         * Running keeps averages for touch-down time, shake amplitude, power, step length,
         * balance, step frequency and speed, plus a max oxygen intake and its state code.
         */
        private int averageTouchDownTime;
        private int averageShakeAmplitude;
        private int averagePower;
        private int averageStepLength;
        /**
         * Balance is a float, like the balance series in CRPTrainingInfo.
         */
        private float averageBalance;
        private int averageStepFrequency;
        private float averageSpeed;
        /**
         * Max oxygen intake also appears in CyclingInfo and CRPPerformanceInsightsInfo; each copy
         * is a separate field.
         */
        private float maxOxygenIntake;
        private int maxOxygenState;

        public int getAverageTouchDownTime() {
            return averageTouchDownTime;
        }

        public int getAverageShakeAmplitude() {
            return averageShakeAmplitude;
        }

        public int getAveragePower() {
            return averagePower;
        }

        public int getAverageStepLength() {
            return averageStepLength;
        }

        public float getAverageBalance() {
            return averageBalance;
        }

        public int getAverageStepFrequency() {
            return averageStepFrequency;
        }

        public float getAverageSpeed() {
            return averageSpeed;
        }

        public float getMaxOxygenIntake() {
            return maxOxygenIntake;
        }

        public int getMaxOxygenState() {
            return maxOxygenState;
        }
    }

    /**
     * 骑行
     */
    public static class CyclingInfo {
        /**
         * Cycling keeps only speed and the oxygen pair, with no step values.
         */
        private float averageSpeed;
        private float maxOxygenIntake;
        private int maxOxygenState;

        public float getAverageSpeed() {
            return averageSpeed;
        }

        public float getMaxOxygenIntake() {
            return maxOxygenIntake;
        }

        public int getMaxOxygenState() {
            return maxOxygenState;
        }
    }

    /**
     * 登山
     */
    public static class ClimbingInfo {
        /**
         * Climbing holds a single step frequency.
         */
        private int averageStepFrequency;

        public int getAverageStepFrequency() {
            return averageStepFrequency;
        }
    }

    /**
     * 游泳
     */
    public static class SwimmingInfo {
        /**
         * Swimming holds four per-stroke values (free, frog, backstroke, butterfly), then a main
         * pose code, swolf, training rounds, total swimming times and pool length, all as ints.
         */
        private int freeSwimming;
        private int frogSwimming;
        private int backstroke;
        private int butterflySwimming;
        private int mainSwimmingPose;
        private int swolf;
        private int trainingRound;
        private int totalSwimmingTimes;
        private int poolLength;

        public int getFreeSwimming() {
            return freeSwimming;
        }

        public int getFrogSwimming() {
            return frogSwimming;
        }

        public int getBackstroke() {
            return backstroke;
        }

        public int getButterflySwimming() {
            return butterflySwimming;
        }

        public int getMainSwimmingPose() {
            return mainSwimmingPose;
        }

        public int getSwolf() {
            return swolf;
        }

        public int getTrainingRound() {
            return trainingRound;
        }

        public int getTotalSwimmingTimes() {
            return totalSwimmingTimes;
        }

        public int getPoolLength() {
            return poolLength;
        }
    }

    /**
     * 划船机
     */
    public static class RowingMachineInfo {
        /**
         * The rowing machine keeps a frequency and a count of rowing times.
         */
        private int rowingFrequency;
        private int rowingTimes;

        public int getRowingFrequency() {
            return rowingFrequency;
        }

        public int getRowingTimes() {
            return rowingTimes;
        }
    }

    /**
     * 跳绳
     */
    public static class SkippingInfo {
        /**
         * Skipping keeps a total, the longest consecutive run, a rope count and an average, all as
         * ints.
         */
        private int totalSkippingTimes;
        private int maxConsecutiveSkippingTimes;
        private int skippingRopeTimes;
        private int averageSkippingTimes;

        public int getTotalSkippingTimes() {
            return totalSkippingTimes;
        }

        public int getMaxConsecutiveSkippingTimes() {
            return maxConsecutiveSkippingTimes;
        }

        public int getSkippingRopeTimes() {
            return skippingRopeTimes;
        }

        public int getAverageSkippingTimes() {
            return averageSkippingTimes;
        }
    }

    /**
     * 哑铃
     */
    public static class DumbbellInfo {
        /**
         * The dumbbell holder has only a total count.
         */
        private int totalDumbbellTimes;

        public int getTotalDumbbellTimes() {
            return totalDumbbellTimes;
        }
    }

    /**
     * 椭圆机
     */
    public static class EllipticalMachineInfo {
        /**
         * The elliptical machine holder has only a step frequency.
         */
        private int stepFrequency;

        public int getStepFrequency() {
            return stepFrequency;
        }
    }
}
