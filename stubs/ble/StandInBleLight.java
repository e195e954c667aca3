// Stand-in for a BLE light (an ESP light that the IoT gateway's ble.BleManager drives; a device, not
// rebuilt), through Robolectric's Bluetooth shadows: plug puts its advertisement (service 000000ff)
// among the LE scanner's results, which a scan started later reports, and a GATT connection to it
// finds that service with the switch (ff01), intensity (ff02) and level (ff03) characteristics.
// A read answers what the characteristic holds (the program's last write, else off, 50, 50); each
// write is kept. Its answers come a moment later on the main looper, as a light's do over the air.
package ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSystemProperties;

public final class StandInBleLight {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private final String address;
    private final BluetoothGattService service =
            new BluetoothGattService(UUID.fromString("000000ff" + BASE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final List<String> written = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private StandInBleLight(String address) {
        this.address = address;
        int[] start = {0, 50, 50};
        for (int i = 0; i < 3; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("0000ff0" + (i + 1) + BASE),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue(new byte[] {(byte) start[i]});
            service.addCharacteristic(c);
        }
    }

    /**
     * The host's part for BLE lights: the box in ESP mode (persist.sys.enableEsp), its Bluetooth on, the
     * Bluetooth permissions the manifest declares granted, and a light plugged at each address.
     */
    public static List<StandInBleLight> plugAll(Context box, List<String> addresses) {
        ShadowSystemProperties.override("persist.sys.enableEsp", "true");
        shadowOf(((BluetoothManager) box.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((Application) box.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        List<StandInBleLight> lights = new ArrayList<>();
        for (String address : addresses) {
            lights.add(plug(box, address));
        }
        return lights;
    }

    private static StandInBleLight plug(Context context, String address) {
        StandInBleLight light = new StandInBleLight(address);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(light::connected);
        // Flags, then the complete list of 16-bit service UUIDs: 0x00ff.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xff, 0x00});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, System.nanoTime()));
        return light;
    }

    /** What the program wrote, in order: the characteristic's short id and the byte, e.g. "ff01=1". */
    public List<String> written() {
        return new ArrayList<>(written);
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback program = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                main.post(() -> program.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> program.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                main.post(() -> program.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getUuid().toString().substring(4, 8) + "=" + (c.getValue()[0] & 0xff));
                main.post(() -> program.onCharacteristicWrite(g, c, status));
            }
        });
        shadow.notifyConnection(address);
    }
}
