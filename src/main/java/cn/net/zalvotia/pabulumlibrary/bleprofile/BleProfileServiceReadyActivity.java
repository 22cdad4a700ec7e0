/*
 * Scans for BLE devices advertising the service UUID in PabulumManager.SERVICE_UUID_STR, starts
 * and binds PabulumService for a chosen device, and turns the service's broadcasts into calls on
 * abstract hooks that subclasses implement. onCreate registers one receiver for every action in
 * makeIntentFilter and makes a first binding attempt. connectDevice starts the service with the
 * device address and binds again. The ServiceConnection then stores the LocalBinder that
 * isDeviceConnected and bluetoothTurningOff read. Scan state is shared through mIsScanning and the
 * adapter fetched in onInitialize, and both a disconnect state of 0 and onDestroy unbind and clear
 * the binder.
 */
package cn.net.zalvotia.pabulumlibrary.bleprofile;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.net.zalvotia.pabulumlibrary.entity.FoodData;
import cn.net.zalvotia.pabulumlibrary.pabulum.PabulumManager;
import cn.net.zalvotia.pabulumlibrary.pabulum.PabulumService;
import cn.net.zalvotia.pabulumlibrary.scandecoder.ScanRecord;
import cn.net.zalvotia.pabulumlibrary.utils.L;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig;
import cn.net.zalvotia.pabulumlibrary.utils.ParseData;

import java.util.List;

/**
 * BleProfileServiceReadyActivity jest to klasa bazowa dla aktywności korzystających z BleProfileService.
 */
public abstract class BleProfileServiceReadyActivity extends AppCompatActivity {
    private final static String TAG = "BleProfileServiceReadyActivity";
    /**
     * Request code that showBLEDialog passes to startActivityForResult, so a subclass can match it
     * in onActivityResult.
     */
    protected final static int REQUEST_ENABLE_BT = 2;
    /**
     * Set by startScan and cleared by stopScan; it blocks a second scan with the same callback and
     * a stop call when no scan is running.
     */
    protected boolean mIsScanning = false;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter adapter = null;
    /**
     * Becomes true only after registerReceiver has returned, so onDestroy unregisters at most once
     * and skips unregistering after a failed registration.
     */
    private boolean mRegisterTag = false;//注册广播是否成功标识
    /**
     * Non-null only while bound: null before onServiceConnected, and cleared by
     * onServiceDisconnected and by both unbind paths.
     */
    private BleProfileService.LocalBinder mLocalBinder;

    /**
     * The connection callback also calls this with null when the service is lost.
     */
    public void setLocalBinder(BleProfileService.LocalBinder mLocalBinder) {
        this.mLocalBinder = mLocalBinder;
    }

    /**
     * Each action from makeIntentFilter goes to one hook. An extra missing from an intent falls
     * back to the default given here: 0 for ints, 0x00 for the unit byte, and null for strings and
     * arrays.
     */
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("zalvotia.net.cn.BROADCAST_CONNECTION_STATE".equals(action)) {//当设备连接状态改变的时候走这个广播
                // onStateChanged treats 1 as connected and 0 as disconnected, so a broadcast
                // without this extra counts as a disconnect.
                final int state = intent.getIntExtra("zalvotia.net.cn.EXTRA_CONNECTION_STATE", 0);
                L.e(TAG, "onDeviceDisconnected");
                onStateChanged(state);

            } else if ("zalvotia.net.cn.BROADCAST_ERROR".equals(action)) {
                final String message = intent.getStringExtra("zalvotia.net.cn.EXTRA_ERROR_MESSAGE");
                final int errorCode = intent.getIntExtra("zalvotia.net.cn.EXTRA_ERROR_CODE", 0);
                onError(message, errorCode);

            } else if ("zalvotia.net.cn.BROADCAST_READ_RSSI".equals(action)) {
                final int rssi = intent.getIntExtra("zalvotia.net.cn.EXTRA_RSSI", 0);
                onReadRssi(rssi);

            } else if (action.equals("zalvotia.net.cn.FOOD_DATA")) {
                final FoodData data = (FoodData) intent.getSerializableExtra("zalvotia.net.cn.EXTRA_FOOD_DATA");
                getFoodData(data);
            } else if (action.equals("zalvotia.net.cn.DEVICE_UNIT")) {
                final byte u = intent.getByteExtra("zalvotia.net.cn.EXTRA_DEVICE_UNIT", (byte) 0x00);
                getUnit(u);
            } else if (action.equals("zalvotia.net.cn.BLE_VERSION")) {
                final String s = intent.getStringExtra("zalvotia.net.cn.EXTRA_BLE_VERSION");
                getBleVersion(s);
            } else if (action.equals("zalvotia.net.cn.BLE_DID")) {
                final int s = intent.getIntExtra("zalvotia.net.cn.BLE_DID", 0);
                getBleDID(s);
            } else if (action.equals("zalvotia.net.cn.TIMING")) {
                final int s = intent.getIntExtra("zalvotia.net.cn.TIMING", 0);
                getTimeStatus(s);
            } else if (action.equals("zalvotia.net.cn.SYN_TIME")) {
                final int s = intent.getIntExtra("zalvotia.net.cn.SYN_TIME", 0);
                // If the sender omits the command type, PabulumBleConfig.CMD_SET_TIME is passed,
                // so getSynTime always receives a command byte.
                byte cmdType = intent.getByteExtra("zalvotia.net.cn.SYN_TIME_CMD_TYPE", PabulumBleConfig.CMD_SET_TIME);
                getSynTime(cmdType, s);
            } else if (action.equals("zalvotia.net.cn.TIMING_COUNTDOWN")) {
                final int s = intent.getIntExtra("zalvotia.net.cn.TIMING_COUNTDOWN", 0);
                getCountdownStart(s);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {//蓝牙开关状态改变走这个广播
                // -1 is not an adapter state, so an intent without EXTRA_STATE matches no case and
                // is dropped.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON://蓝牙开
                        bluetoothStateOn();
                        break;
                    case BluetoothAdapter.STATE_OFF://蓝牙关
                        bluetoothStateOff();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON://蓝牙打开中
                        bluetoothTurningOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF://蓝牙关闭中
                        bluetoothTurningOff();
                        break;
                }
            } else if ("zalvotia.net.cn.BROADCAST_WRITE_SUCCESS".equals(action)) {//写特征值广播
                final byte[] value = intent.getByteArrayExtra("zalvotia.net.cn.EXTRA_WRITE_VALUE");
                onWriteSuccess(value);
            } else if ("zalvotia.net.cn.DEVICE_UNITS".equals(action)) {//设备单位集合eg:kg,lb,oz,斤,st,jin;
                final int[] value = intent.getIntArrayExtra("zalvotia.net.cn.EXTRA_DEVICE_UNITS");
                getUnits(value);
            } else if ("zalvotia.net.cn.DEVICE_ERRS".equals(action)) {//设备报错
                final int[] value = intent.getIntArrayExtra("zalvotia.net.cn.EXTRA_DEVICE_ERRS");
                getErrCodes(value);
            } else if ("zalvotia.net.cn.STOP_ALARM".equals(action)) {//停止闹铃
                getStopAlarm();
            } else if ("zalvotia.net.cn.PENETRATE_DATA".equals(action)) {//透传功能返回的数据
                final byte[] value = intent.getByteArrayExtra("zalvotia.net.cn.PENETRATE_DATA");
                getPenetrateData(value);
            }
        }
    };
    /**
     * 管理与服务的当前连接
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        /*
         * 当与服务的连接建立时调用,获得本地服务的Binder
         */
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            //允许活动控制设备
            final BleProfileService.LocalBinder bleService = (BleProfileService.LocalBinder) service;
            // The binder is stored before the hooks run, so onServiceBinded and isDeviceConnected
            // already see it.
            setLocalBinder(bleService);

            // The subclass hook runs before the connected check below, so a subclass gets the
            // binder before any onStateChanged(1) call.
            BleProfileServiceReadyActivity.this.onServiceBinded(bleService);

            //以防我们调至后台并返回前台时设备已连接。
            //此外，在新建活动时也设置UI状态。
            if (bleService.isConnected())
                BleProfileServiceReadyActivity.this.onStateChanged(1);
        }

        /*
         * 仅在服务运行时被意外终止（如崩溃或进程结束）时调用。
         */
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Runs only when the service is lost unexpectedly, not after a normal unbind, which is
            // why the unbind paths clear mLocalBinder themselves.
            setLocalBinder(null);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that overrides onInitialize without calling super leaves adapter null, so
        // isBLEEnabled returns false and startScan only shows the enable dialog.
        onInitialize();
        try {
            // RECEIVER_NOT_EXPORTED limits the app-specific actions to this app's own broadcasts,
            // while the system's ACTION_STATE_CHANGED is still delivered.
            ContextCompat.registerReceiver(this, mCommonBroadcastReceiver, makeIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            mRegisterTag = true;
            final Intent service = new Intent(this, PabulumService.class);
            // Flags 0 omit BIND_AUTO_CREATE, so this call does not create the service.
            // onServiceConnected fires only once the service is running, for example after
            // connectDevice starts it.
            bindService(service, mServiceConnection, 0);
        } catch (Exception e) {
            // If registration itself threw, mRegisterTag stays false and onDestroy does not try to
            // unregister.
            e.printStackTrace();
        }
    }

    /**
     * 代替onCreate()使用.
     */
    protected void onInitialize() {
        // With no Bluetooth system service this is null, and adapter stays null.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running LE scan so mLEScanCallback no longer reaches this destroyed activity.
        stopScan();

        // unbindService throws IllegalArgumentException when no binding remains, for example after
        // onStateChanged(0) has already unbound. That exception is swallowed here, so the receiver
        // is unregistered first.
        try {
            if (mRegisterTag) {
                unregisterReceiver(mCommonBroadcastReceiver);
                mRegisterTag = false;
            }
            // 我们不需要再保持联系了 : 取消绑定
            unbindService(mServiceConnection);
            mLocalBinder = null;
        } catch (final IllegalArgumentException e) {

        }
    }

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_ERROR");
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_INDICATION_SUCCESS");
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_READ_RSSI");
        intentFilter.addAction("zalvotia.net.cn.FOOD_DATA");
        intentFilter.addAction("zalvotia.net.cn.DEVICE_UNIT");
        intentFilter.addAction("zalvotia.net.cn.DEVICE_UNITS");
        intentFilter.addAction("zalvotia.net.cn.BLE_VERSION");
        intentFilter.addAction("zalvotia.net.cn.BLE_DID");
        intentFilter.addAction("zalvotia.net.cn.TIMING");
        intentFilter.addAction("zalvotia.net.cn.SYN_TIME");
        intentFilter.addAction("zalvotia.net.cn.TIMING_COUNTDOWN");
        intentFilter.addAction("zalvotia.net.cn.DEVICE_ERRS");
        intentFilter.addAction("zalvotia.net.cn.STOP_ALARM");
        intentFilter.addAction("zalvotia.net.cn.PENETRATE_DATA");
        // This is the only system action in the filter, and it drives the four bluetooth state
        // hooks.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("zalvotia.net.cn.BROADCAST_WRITE_SUCCESS");
        return intentFilter;
    }

    /**
     * 连接到所选设备.
     */
    public void connectDevice(final BluetoothDevice device) {
        // Any running scan is stopped before connecting.
        stopScan();
        // 启动服务
        final Intent service = new Intent(this, PabulumService.class);
        // The service reads the target device address from this extra.
        service.putExtra("zalvotia.net.cn.EXTRA_DEVICE_ADDRESS", device.getAddress());
        // A started service keeps running independently of the binding, so it remains when this
        // activity unbinds.
        startService(service);
        // 并绑定到它
        bindService(service, mServiceConnection, 0);
    }

    /**
     * 如果服务已连接到设备，则返回值为true.
     *
     * @return 如果设备已连接，则为true。
     */
    protected boolean isDeviceConnected() {
        // Returns true whenever a binder is held. It does not ask the binder's isConnected, so a
        // bound service with no device link also returns true.
        return mLocalBinder != null;
    }

    /**
     * 如果BLE支持此设备，则返回值为true。
     *
     * @return 如果此设备支持BLE，则为true。
     */
    protected boolean ensureBLESupported() {
        // Checks only the system feature flag, not whether Bluetooth is on.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 如果此设备上的蓝牙适配器已开启，则返回true。
     *
     * @return 如果此设备上的蓝牙适配器已开启，则为true。
     */
    protected boolean isBLEEnabled() {
        // Returns false when onInitialize found no adapter.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 显示开启蓝牙的对话框 {@link #REQUEST_ENABLE_BT}.
     */
    @SuppressLint("MissingPermission")
    protected void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The result returns to onActivityResult under REQUEST_ENABLE_BT. Turning Bluetooth on
        // also sends ACTION_STATE_CHANGED to the receiver.
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    /**
     * 启动扫描蓝牙设备。如果蓝牙是 关闭，将弹出请求打开的对话框
     */
    @SuppressLint("MissingPermission")
    protected void startScan() {
        // When Bluetooth is off, only the dialog appears and no scan starts. The caller must call
        // startScan again later, for example from bluetoothStateOn.
        if (isBLEEnabled()) {
            if (!mIsScanning && adapter != null) {
                // All results pass through mLEScanCallback, which filters them before
                // onLeScanCallback.
                adapter.startLeScan(mLEScanCallback);
                mIsScanning = true;
                // Runs only when a scan actually begins, not on repeat calls while a scan is
                // active.
                onStartScan();
            }
        } else
            showBLEDialog();
    }

    protected abstract void onStartScan();

    /**
     * 停止扫描(如果已启动)
     */
    @SuppressLint("MissingPermission")
    protected void stopScan() {
        if (mIsScanning) {
            if (adapter != null) {
                adapter.stopLeScan(mLEScanCallback);
            }
            // The flag is cleared even with no adapter, so a later startScan is not blocked.
            mIsScanning = false;
        }
    }

    /**
     * 当蓝牙已关闭时调用。
     */
    protected void bluetoothStateOff() {

    }

    /**
     * 正在打开蓝牙时调用。
     */
    protected void bluetoothTurningOn() {

    }

    /**
     * 当蓝牙正在关闭时调用。
     */
    protected void bluetoothTurningOff() {
        L.d(TAG, "蓝牙关闭中");
        // When a scan is running, only the scan is stopped in this call. Otherwise a held binder
        // is told to disconnect.
        if (mIsScanning)
            stopScan();
        else if (mLocalBinder != null) {
            mLocalBinder.disconnect();
        }
    }

    /**
     * 调用蓝牙时调用 on. 意味着我们可以开始启动扫描。
     */
    protected void bluetoothStateOn() {

    }


    protected abstract void onServiceBinded(BleProfileService.LocalBinder binder);


    /**
     * 读取到RSSI时调用。
     */
    protected abstract void onReadRssi(final int rssi);

    /**
     * 当服务发现错误时调用。
     *
     * @param message 错误信息。
     * @param errorCode 错误代码
     */
    protected abstract void onError(final String message, final int errorCode);

    /**
     * 当设备连接/断开时调用
     *
     * @param state 连接状态，0表示已断开
     */
    protected void onStateChanged(final int state) {
        // The base class does nothing for 1 or other values; subclasses override this and can call
        // super to keep the unbind on 0.
        switch (state) {
            case 1:

                break;
            case 0:
                L.e(TAG, "onDeviceDisconnected");
                try {
                    // An IllegalArgumentException thrown when no binding remains, such as on a
                    // second disconnect broadcast, is ignored and leaves mLocalBinder as it was.
                    unbindService(mServiceConnection);
                    mLocalBinder = null;

                } catch (final IllegalArgumentException e) {
                }
                break;
            default:

                break;
        }
    }

    /**
     * These hooks run on the main thread from the receiver with the unpacked extra, which is null
     * for an absent array, string or FoodData.
     */
    protected abstract void getFoodData(FoodData data);

    protected abstract void getUnit(byte u);

    protected abstract void getUnits(int[] data);

    protected abstract void getBleVersion(String s);

    protected abstract void getBleDID(int did);

    protected abstract void getTimeStatus(int status);
    protected abstract void getCountdownStart(int timeS);

    protected abstract void getSynTime(byte cmdType, int time);

    protected abstract void getErrCodes(int[] data);

    protected abstract void getStopAlarm();

    protected abstract void getPenetrateData(byte[] data);

    protected abstract void onWriteSuccess(byte[] value);

    /**
     * Called only for devices that pass every check in mLEScanCallback.
     */
    protected abstract void onLeScanCallback(BluetoothDevice device, int rssi);

    /**
     * A device passes when it is non-null, advertises PabulumManager.SERVICE_UUID_STR, and has
     * manufacturer data of at least two bytes that starts with PabulumBleConfig.HEAD and whose
     * second byte is 4 or 5. For example, [HEAD, 5, …] passes and stores type 5, while [HEAD, 3]
     * or a single byte is dropped.
     */
    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            if (device != null) {
                // The parsed result is used without a null check below.
                ScanRecord scanResult = ScanRecord.parseFromBytes(scanRecord);

                boolean isContainsUUID = false;
                List<ParcelUuid> uuidList = scanResult.getServiceUuids();
                if (!isListEmpty(uuidList)) {
                    isContainsUUID = uuidList.contains(ParcelUuid.fromString(PabulumManager.SERVICE_UUID_STR));
                }
                if (isContainsUUID) {
                    byte[] manufacturerSpecificData = scanResult.getManufacturerSpecificData();
                    L.e(TAG, "厂商信息:" + ParseData.arr2Str(manufacturerSpecificData));
                    if (manufacturerSpecificData != null && manufacturerSpecificData.length >= 2) {
                        if (manufacturerSpecificData[0] == PabulumBleConfig.HEAD) {
                            byte type = manufacturerSpecificData[1];
                            L.i(TAG, "设备类型:" + type);
                            if (type == 4 || type == 5) {
                                // The singleton keeps one type for all devices, so the most
                                // recently accepted device decides the shared value.
                                PabulumBleConfig.getInstance().setDeviceType(type);
                                onLeScanCallback(device, rssi);
                            }
                        }

                    }
                }


            }

        }
    };

    /**
     * Null and empty both count as empty, so a scan record with no service UUIDs is rejected.
     */
    private boolean isListEmpty(List<?> list) {
        if (list == null || list.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

}
