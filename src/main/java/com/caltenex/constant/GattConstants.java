package com.caltenex.constant;

import java.util.UUID;

/**
 * GATT identifiers shared by the BLE code.
 */
public class GattConstants {

    /**
     * Client Characteristic Configuration descriptor; writing it turns notifications on.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private GattConstants() {
    }
}
