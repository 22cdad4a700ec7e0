/*
 * Runs one BLE link as an Android service. onStartCommand reads the address extra, gets a manager
 * from the subclass through initializeManager, and tells it to connect to that remote device. The
 * manager reports back through the on... methods, which update the connection flag and turn each
 * event into a broadcast. Bound clients read the flag and ask for a disconnect through
 * LocalBinder, and onDestroy closes the manager's GATT.
 */
package cn.net.zalvotia.pabulumlibrary.bleprofile;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Started with a device address, it connects its BleManager to that device and broadcasts what
 * the link reports; BleProfileServiceReadyActivity binds it through LocalBinder.
 */
public abstract class BleProfileService extends Service {
    public static final String EXTRA_DEVICE_ADDRESS = "zalvotia.net.cn.EXTRA_DEVICE_ADDRESS";

    private final LocalBinder mBinder = new LocalBinder();
    /**
     * Null until the first onStartCommand. The binder and onDestroy check for null because a
     * client may bind, or the service may end, before any start.
     */
    private BleManager<?> mBleManager;
    /**
     * Only onDeviceConnected and onDeviceDisconnected write this; LocalBinder.isConnected reads
     * it.
     */
    private boolean mConnected;

    public class LocalBinder extends Binder {
        public boolean isConnected() {
            return mConnected;
        }

        public void disconnect() {
            if (mBleManager != null) {
                mBleManager.disconnect();
            }
        }
    }

    /**
     * The manager, with this service set as its callbacks.
     */
    protected abstract BleManager<?> initializeManager();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A new manager is made on each start. With START_REDELIVER_INTENT, the system hands the
        // same address back if it restarts the service, so the link is tried again.
        mBleManager = initializeManager();
        mBleManager.connect(this, bluetoothManager.getAdapter().getRemoteDevice(address));
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBleManager != null) {
            mBleManager.closeBluetoothGatt();
        }
    }

    public void onDeviceConnected() {
        mConnected = true;
        // State 1 here and 0 in onDeviceDisconnected are the values the activity logs as
        // onStateChanged 1 and onStateChanged 0 in ConnectTest.
        sendBroadcast(new Intent("zalvotia.net.cn.BROADCAST_CONNECTION_STATE")
                .putExtra("zalvotia.net.cn.EXTRA_CONNECTION_STATE", 1));
    }

    public void onDeviceDisconnected() {
        mConnected = false;
        sendBroadcast(new Intent("zalvotia.net.cn.BROADCAST_CONNECTION_STATE")
                .putExtra("zalvotia.net.cn.EXTRA_CONNECTION_STATE", 0));
    }

    public void onError(String message, int errorCode) {
        sendBroadcast(new Intent("zalvotia.net.cn.BROADCAST_ERROR")
                .putExtra("zalvotia.net.cn.EXTRA_ERROR_MESSAGE", message)
                .putExtra("zalvotia.net.cn.EXTRA_ERROR_CODE", errorCode));
    }

    public void onReadRssi(int rssi) {
        sendBroadcast(new Intent("zalvotia.net.cn.BROADCAST_READ_RSSI").putExtra("zalvotia.net.cn.EXTRA_RSSI", rssi));
    }

    public void onWriteSuccess(byte[] value) {
        sendBroadcast(new Intent("zalvotia.net.cn.BROADCAST_WRITE_SUCCESS").putExtra("zalvotia.net.cn.EXTRA_WRITE_VALUE", value));
    }

    public void onIndicationSuccess() {
        sendBroadcast(new Intent("zalvotia.net.cn.BROADCAST_INDICATION_SUCCESS"));
    }
}
