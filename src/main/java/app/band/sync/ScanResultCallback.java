/*
 * Collects band devices seen during a vendor scan into a shared map keyed by address and pushes
 * each updated entry as a "scanResult" event. When the scan completes, it returns the collected
 * list. A device is kept only if its vendor scan record marks it as a watch or its name looks like
 * one. When nameFilter is not empty, the name must also contain the filter, ignoring case.
 * Repeated sightings merge into one entry. If the final list is empty, bonded non-classic devices
 * with watch-like names are returned instead.
 */
package app.band.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.caltenex.ble.scan.bean.CRPScanDevice;
import com.caltenex.ble.scan.bean.CRPScanRecordInfo;
import com.caltenex.ble.scan.callback.CRPScanCallback;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pridatra.doctor.CrpBandPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * 扫描回调：按地址累积符合条件的设备并推送 scanResult，扫描完成时返回设备列表。
 */
public final class ScanResultCallback implements CRPScanCallback {
    public final CrpBandPlugin plugin;
    /**
     * An empty string turns the name filter off.
     */
    public final String nameFilter;
    /**
     * Insertion order keeps devices in first-seen order, and the map itself is the lock for all
     * access.
     */
    public final LinkedHashMap<String, JSObject> devices;
    /**
     * Applies only to the final list; unnamed devices are still pushed as scanResult events.
     */
    public final boolean namedOnly;
    public final PluginCall call;

    public ScanResultCallback(CrpBandPlugin plugin, String nameFilter, LinkedHashMap<String, JSObject> devices,
            boolean namedOnly, PluginCall call) {
        this.plugin = plugin;
        this.nameFilter = nameFilter;
        this.devices = devices;
        this.namedOnly = namedOnly;
        this.call = call;
    }

    @Override public void onScanning(CRPScanDevice device) {
        if (device == null || device.getDevice() == null) return;
        String address = device.getDevice().getAddress();
        if (address == null) return;
        CRPScanRecordInfo info = CrpBandPlugin.readVendorScanInfo(device);
        // The name is chosen in order: scan name, then the system device name, then the vendor
        // record name. Each fallback is tried only while the name is still null or blank, and any
        // Throwable from a getter leaves the name unchanged.
        String name = device.getName();
        if (name == null || name.trim().isEmpty()) {
            try {
                name = device.getDevice().getName();
            } catch (Throwable ignored) {
            }
        }
        if ((name == null || name.trim().isEmpty()) && info != null) {
            try {
                name = info.getName();
            } catch (Throwable ignored) {
            }
        }
        boolean vendorWatch = CrpBandPlugin.invokeIsVendorWatch(info);
        boolean nameLooksWatch = CrpBandPlugin.invokeLooksLikeWatchName(name);
        // A device passes if either test holds; a nameless device can still pass through the
        // vendor record alone.
        if (!vendorWatch && !nameLooksWatch) return;
        // For example, the filter "band" matches "MyBAND-7". A null name is rejected whenever a
        // filter is set.
        if (!nameFilter.isEmpty() && (name == null || !name.toLowerCase().contains(nameFilter.toLowerCase())))
            return;
        // Uses the same lock as onScanComplete, so the final list never sees a half-updated entry.
        synchronized (devices) {
            JSObject acc = devices.get(address);
            if (acc == null) {
                acc = new JSObject();
                acc.put("address", address);
                devices.put(address, acc);
            }
            // A blank name from a later sighting does not overwrite a name stored earlier.
            if (name != null && !name.trim().isEmpty()) acc.put("name", name);
            acc.put("rssi", device.getRssi());
            acc.put("vendorWatch", vendorWatch);
            if (info != null) {
                // All vendor fields share one try, so a throw partway through keeps the fields
                // already set and skips the rest.
                try {
                    if (info.getPlatform() != null) acc.put("platform", info.getPlatform().name());
                    if (info.getFirmwareType() != null) acc.put("firmwareType", info.getFirmwareType());
                    acc.put("chipId", info.getChipId());
                    acc.put("vendorBonded", info.isBond());
                } catch (Throwable ignored) {
                }
            }
            // Sends the accumulated entry, so each event carries everything known so far for that
            // address.
            CrpBandPlugin.invokeNotifyOnMain(plugin, "scanResult", acc);
        }
    }

    /**
     * The list the scanner passes in is ignored; the result comes only from the accumulated map.
     */
    @Override public void onScanComplete(List<CRPScanDevice> all) {
        JSArray arr = new JSArray();
        synchronized (devices) {
            for (JSObject acc : devices.values()) {
                if (namedOnly) {
                    String nm = acc.getString("name");
                    if (nm == null || nm.trim().isEmpty()) continue; // 无名设备不返回
                }
                arr.put(acc);
            }
        }
        // 兜底：扫描无结果时，追加已绑定、非经典蓝牙且名称像手表的设备（不受 namedOnly 限制）
        if (arr.length() == 0) {
            try {
                BluetoothAdapter adapter = CrpBandPlugin.getAdapter(plugin);
                Set<BluetoothDevice> bonded = adapter != null ? adapter.getBondedDevices() : null;
                if (bonded != null) {
                    for (BluetoothDevice bondedDevice : bonded) {
                        // If the type check throws, the device is not skipped and goes on to the
                        // name test.
                        try { if (bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) continue; } catch (Throwable ignored) {}
                        String bondedName = null;
                        try { bondedName = bondedDevice.getName(); } catch (Throwable ignored) {}
                        if (!CrpBandPlugin.invokeLooksLikeWatchName(bondedName)) continue;
                        JSObject o = new JSObject();
                        o.put("address", bondedDevice.getAddress());
                        if (bondedName != null && !bondedName.trim().isEmpty()) o.put("name", bondedName);
                        // Fallback entries are marked bonded, have vendorWatch false and carry no
                        // rssi.
                        o.put("bonded", true);
                        o.put("vendorWatch", false);
                        arr.put(o);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        JSObject ret = new JSObject();
        ret.put("devices", arr);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
}
