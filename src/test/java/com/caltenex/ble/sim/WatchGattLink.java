/*
 * install points DfuGattPeer's attach hook here, and each attach(mac) builds a DFU service, a peer
 * and a connection interceptor on the shadow device. The interceptor replaces the app's GATT
 * callback with a wrapper. Connection changes and write completions are posted to the main looper
 * and dropped once the GATT is closed, while MTU, discovery and descriptor callbacks pass straight
 * through. The peer's Link posts notifications and disconnections to whichever GATT connected
 * last.
 */
package com.caltenex.ble.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The simulated watch's GATT side on Robolectric's Bluetooth shadows: each DFU the watch is asked for gets a fresh
 * DfuGattPeer behind the device's GATT connections (reconnects included). Callbacks reach the app on the main
 * looper, each write's completion before the answers it causes; a closed GATT hears nothing more.
 */
public final class WatchGattLink {
    private WatchGattLink() {}

    /**
     * Must run before the code under test asks for a DFU, or attach is never reached.
     */
    public static void install() {
        DfuGattPeer.attach = WatchGattLink::attach;
    }

    static void attach(String mac) {
        Handler main = new Handler(Looper.getMainLooper());
        BluetoothGattService service = DfuGattPeer.newService();
        BluetoothGattCharacteristic serial = service.getCharacteristic(DfuGattPeer.SERIAL_UUID);
        // One-element arrays let the Link, built before any connection exists, read the GATT and
        // app callback that the interceptor stores later; lambdas can only capture effectively
        // final locals.
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        BluetoothGattCallback[] app = new BluetoothGattCallback[1];
        DfuGattPeer peer = new DfuGattPeer(new DfuGattPeer.Link() {
            @Override public void notify(byte[] chunk) {
                // Read when notify is called, so chunks go to the latest connection, including
                // after a reconnect.
                BluetoothGatt g = gatt[0];
                main.post(() -> {
                    if (!shadowOf(g).isConnected()) return;
                    // The value is set before either callback form runs, because the older form
                    // passes only the characteristic and the app reads the chunk from it.
                    serial.setValue(chunk);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app[0].onCharacteristicChanged(g, serial, chunk);
                    else app[0].onCharacteristicChanged(g, serial); // Android before 13 calls only this form
                });
            }

            @Override public void disconnect() {
                BluetoothGatt g = gatt[0];
                // Posted behind any notifications already queued, so the app receives those first.
                main.post(() -> shadowOf(g).notifyDisconnection(mac));
            }
        });
        // The interceptor runs on each GATT connection to this device, rebinding gatt[0] and
        // app[0] every time.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(g -> {
            gatt[0] = g;
            ShadowBluetoothGatt shadowGatt = shadowOf(g);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(serial);
            // The app's own callback is captured before setGattCallback replaces it with the
            // wrapper.
            BluetoothGattCallback appCallback = app[0] = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt gg, int status, int state) {
                    main.post(() -> {
                        if (!shadowGatt.isClosed()) appCallback.onConnectionStateChange(gg, status, state);
                    });
                }

                @Override public void onMtuChanged(BluetoothGatt gg, int mtu, int status) {
                    appCallback.onMtuChanged(gg, mtu, status);
                }

                @Override public void onServicesDiscovered(BluetoothGatt gg, int status) {
                    appCallback.onServicesDiscovered(gg, status);
                }

                @Override public void onDescriptorWrite(BluetoothGatt gg, BluetoothGattDescriptor d, int status) {
                    appCallback.onDescriptorWrite(gg, d, status);
                }

                @Override public void onCharacteristicWrite(BluetoothGatt gg, BluetoothGattCharacteristic c, int status) {
                    // Writes made after disconnection produce no completion and reach no peer.
                    if (!shadowGatt.isConnected()) return;
                    // Copied because the app may reuse the characteristic before the posted
                    // completion runs; the posted task restores this value before calling back.
                    byte[] value = c.getValue().clone();
                    main.post(() -> {
                        if (shadowGatt.isClosed()) return;
                        c.setValue(value);
                        appCallback.onCharacteristicWrite(gg, c, status);
                    });
                    // The completion is posted first, so any answer the peer sends through notify
                    // is queued behind it on the main looper.
                    peer.onWrite(value);
                }
            });
            // Posted so the connection event arrives after the interceptor has finished wiring the
            // service and callback.
            main.post(() -> shadowGatt.notifyConnection(mac));
        });
    }
}
