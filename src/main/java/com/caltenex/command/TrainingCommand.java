/*
 * Builds workout frames under command 0xb2, each led by a sub-code byte from the constants at the
 * end of the class; queryTrainingStatus alone uses 0x57. Most setters send a 4-byte payload of
 * sub-code, index byte and two value bytes. setPhoneTraining packs time, distance, heart rate and
 * calories into 11 bytes. The static constants are usable in the methods even though they are
 * declared after them.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPPhoneTrainingInfo;
import com.caltenex.util.ByteUtils;

/**
 * Workout (training) command builder.
 */
public class TrainingCommand {

    public static byte[] setTrainingState(int state) {
        // Payload is TRAIN_SET_TARGET (0x02) followed by the low 8 bits of the state.
        return CommandFrame.build((byte) 0xb2, new byte[]{TRAIN_SET_TARGET, (byte) state});
    }

    public static byte[] stopTraining() {
        // Payload is TRAIN_STATE (0x06) with no further bytes.
        return CommandFrame.build((byte) 0xb2, new byte[]{TRAIN_STATE});
    }

    public static byte[] queryTraining() {
        return CommandFrame.build((byte) 0xb2, new byte[]{TRAIN_QUERY});
    }

    public static byte[] queryTrainingStatus() {
        return CommandFrame.build((byte) 0x57, null);
    }

    /**
     * Bytes 0 then 1 of the ByteUtils.intToBytes array are copied, the opposite order from
     * AlarmCommand.setAlarmTime, and any further bytes are dropped.
     */
    public static byte[] setTrainingTime(int index, int value) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_TIME_SUB;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(value);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Same layout as setTrainingTime with sub-code 0x09.
     */
    public static byte[] setTrainingDistance(int index, int meters) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_DISTANCE_SUB;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(meters);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Layout is sub-code at 0, time at 1 to 4, distance at 5 and 6, heart rate at 7 and 8, and
     * calories at 9 and 10. Each ByteUtils helper must return exactly its slot width, or the next
     * field is overwritten or the copy runs past the end. trainingInfo must be non-null.
     */
    public static byte[] setPhoneTraining(CRPPhoneTrainingInfo trainingInfo) {
        byte[] payload = new byte[11];
        payload[0] = TRAIN_PHONE_INFO;
        byte[] timeBytes = ByteUtils.longToBytes(trainingInfo.getTime());
        System.arraycopy(timeBytes, 0, payload, 1, timeBytes.length);
        byte[] distanceBytes = ByteUtils.shortToBytes(trainingInfo.getDistance());
        System.arraycopy(distanceBytes, 0, payload, 5, distanceBytes.length);
        byte[] heartRateBytes = ByteUtils.shortToBytes(trainingInfo.getHeartRate());
        System.arraycopy(heartRateBytes, 0, payload, 7, heartRateBytes.length);
        byte[] calorieBytes = ByteUtils.shortToBytes(trainingInfo.getCalories());
        System.arraycopy(calorieBytes, 0, payload, 9, calorieBytes.length);
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Same 4-byte layout with sub-code 0x14; the index keeps only its low 8 bits.
     */
    public static byte[] setTrainingCadence(int index, int stepsPerMinute) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_CADENCE_SUB;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(stepsPerMinute);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Sub-code 0x04 (TRAIN_RESUME_SUB) leads this frame, followed by the index and two step bytes.
     */
    public static byte[] setTrainingStep(int index, int steps) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_RESUME_SUB;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(steps);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Same layout with sub-code 0x16; only two bytes of the altitude are sent.
     */
    public static byte[] setTrainingAltitude(int index, int meters) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_ALTITUDE_SUB;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(meters);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Same layout with sub-code TRAIN_HEART_RATE (0x07).
     */
    public static byte[] setTrainingHeartZone(int index, int bpm) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_HEART_RATE;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(bpm);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Same layout with sub-code 0x1a.
     */
    public static byte[] setTrainingMode(int index, int value) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_MODE_SUB;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(value);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Same layout with sub-code 0x12.
     */
    public static byte[] setTrainingLap(int index, int value) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_LAP_SUB;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(value);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Same layout with sub-code 0x18.
     */
    public static byte[] setTrainingZone(int index, int value) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_ZONE_SUB;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(value);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * Same layout with sub-code 0x10.
     */
    public static byte[] setTrainingGoal(int index, int value) {
        byte[] payload = new byte[4];
        payload[0] = TRAIN_GOAL_SUB;
        payload[1] = (byte) index;
        byte[] valueBytes = ByteUtils.intToBytes(value);
        payload[2] = valueBytes[0];
        payload[3] = valueBytes[1];
        return CommandFrame.build((byte) 0xb2, payload);
    }

    /**
     * The public and private sub-codes share no value, so each first byte of an 0xb2 payload names
     * a single meaning.
     */
    public static final byte TRAIN_START = 0x01;
    public static final byte TRAIN_PAUSE = 0x03;
    public static final byte TRAIN_END = 0x05;
    public static final byte TRAIN_STATE = 0x06;
    public static final byte TRAIN_SPEED = 0x08;
    public static final byte TRAIN_CALORIE = 0x0a;
    public static final byte TRAIN_PHONE_INFO = 0x0d;
    public static final byte TRAIN_REPORT = 0x0f;
    public static final byte TRAIN_STEP_SUB = 0x11;
    public static final byte TRAIN_ALERT = 0x13;
    public static final byte TRAIN_POWER = 0x15;
    public static final byte TRAIN_DISPLAY = 0x17;
    public static final byte TRAIN_SPLIT = 0x19;
    public static final byte TRAIN_END_ALT = 0x1b;

    /**
     * Private sub-codes used only by the builders in this class.
     */
    private static final byte TRAIN_QUERY = 0x00;
    private static final byte TRAIN_RESUME_SUB = 0x04;
    private static final byte TRAIN_SET_TARGET = 0x02;
    private static final byte TRAIN_HEART_RATE = 0x07;
    private static final byte TRAIN_DISTANCE_SUB = 0x09;
    private static final byte TRAIN_TIME_SUB = 0x0e;
    private static final byte TRAIN_GOAL_SUB = 0x10;
    private static final byte TRAIN_LAP_SUB = 0x12;
    private static final byte TRAIN_CADENCE_SUB = 0x14;
    private static final byte TRAIN_ALTITUDE_SUB = 0x16;
    private static final byte TRAIN_ZONE_SUB = 0x18;
    private static final byte TRAIN_MODE_SUB = 0x1a;

    private TrainingCommand() {
    }
}
