/*
 * Plays a Bluetooth scale for Robolectric tests. The constructor builds one service with a write
 * characteristic and a notify characteristic, then registers a connection interceptor. When the
 * code under test connects, the interceptor makes that service discoverable, allows notifications
 * on it, wraps the callback in Later and stores the gatt. Tests then call connected() to bring the
 * link up and send() to push frames, and both run queued main-looper work through idle(). Both
 * methods use gatt, so they must come after a connection has happened.
 */
package cn.net.zalvotia.pabulumlibrary.pabulum;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.UUID;

/** The scale, played through the shadow GATT: service ffb0 with ffb1 (write) and ffb2 (notify). */
public class Scale {
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * The interceptor is set on this device, so only connections to ADDRESS reach this scale.
     */
    public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ffb2"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    public final BluetoothGattService service = new BluetoothGattService(uuid("ffb0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /** A user description ahead of the notify characteristic's CCCD. */
    public final BluetoothGattDescriptor description = new BluetoothGattDescriptor(uuid("2901"), 0);
    public final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(uuid("2902"), 0);
    /**
     * Stays null until the interceptor runs on connect.
     */
    public BluetoothGatt gatt;

    public Scale() {
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffb1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        // The description descriptor is added before cccd, so it comes first on the notify
        // characteristic.
        description.setValue(new byte[]{'g'});
        notify.addDescriptor(description);
        notify.addDescriptor(cccd);
        service.addCharacteristic(notify);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            // The wrapper delays only connection changes and passes every other listed callback
            // straight through.
            shadowOf(gatt).setGattCallback(new Later(shadowOf(gatt).getGattCallback()));
            this.gatt = gatt;
        });
    }

    /**
     * Android delivers a connection change later, on a binder thread, and nothing once the gatt is
     * closed; the shadow calls back at once, inside disconnect(). This delivers it as Android does.
     */
    private static class Later extends BluetoothGattCallback {
        private final BluetoothGattCallback real;

        Later(BluetoothGattCallback real) {
            this.real = real;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Posting means delivery waits until the main looper is idled. Because isClosed() is
            // checked when the task runs, a gatt closed after the post never gets the callback.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(gatt).isClosed()) real.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Forwarded at once on the calling thread, unlike connection changes.
            real.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            real.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            real.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            real.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            real.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    static UUID uuid(String s) {
        // Expands a short id into the Bluetooth base UUID, for example "ffb0" becomes
        // 0000ffb0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    /** Links up and lets services be discovered (300 ms) and the first write go out (100 ms). */
    public void connected() {
        shadowOf(gatt).notifyConnection(ADDRESS);
        // 400 ms covers the 300 ms for discovery plus 100 ms for the first write.
        idle(400);
    }

    public void send(byte... frame) {
        notify.setValue(frame);
        // This goes through Later, which forwards the change at once, so idle(0) only needs to run
        // tasks that are already due.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle(0);
    }

    public static void idle(long ms) {
        // Advances the looper's fake clock by ms and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
