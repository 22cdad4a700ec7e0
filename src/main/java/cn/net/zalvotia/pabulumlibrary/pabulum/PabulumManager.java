/*
 * Manages one Bluetooth LE GATT link to a device and turns its notifications into typed callbacks.
 * The flow runs as follows: connect opens the link, and a connected state posts a 300 ms delayed
 * service discovery with an 8 s timeout. Discovery picks out the ffb0 service with its ffb1 write
 * and ffb2 notify characteristics, and notifications are switched on through the 0x2902
 * descriptor. A successful descriptor write queues the first command. Outgoing commands are built
 * by pabulumBleConfig and queued, then sent one per 200 ms on the main looper. Incoming
 * notifications are parsed into a SparseArray and dispatched by key. connect must run before any
 * send method, because it assigns pabulumBleConfig and bleInfo.
 */
package cn.net.zalvotia.pabulumlibrary.pabulum;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import cn.net.zalvotia.pabulumlibrary.bleprofile.BleManager;
import cn.net.zalvotia.pabulumlibrary.entity.BleInfo;
import cn.net.zalvotia.pabulumlibrary.entity.FoodData;
import cn.net.zalvotia.pabulumlibrary.utils.L;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig;
import cn.net.zalvotia.pabulumlibrary.utils.ParseData;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

public class PabulumManager implements BleManager<PabulumManagerCallbacks> {
    private static final String TAG = PabulumManager.class.getName();

    /**
     * Message codes for `handler`. Its switch acts only on GET_BLE_SERVICE and GET_SERVER_TIMEOUT;
     * any other code reaches the default branch and does nothing.
     */
    private final int OPEN_BLE_MSG = 3;
    private final int CLOSE_BLE_MSG = 4;
    private final int GET_BLE_SERVICE = 5;
    private final int DIS_BLE_SERVICE = 6;
    private final int CONNECT_BLE_TIMEOUT = 8;
    private final int GET_SERVER_TIMEOUT = 9;


    private PabulumManagerCallbacks mCallbacks;
    private BluetoothGatt mBluetoothGatt;
    private PabulumBleConfig pabulumBleConfig;

    private BluetoothDevice bluetoothDevice;
    /**
     * Wall-clock milliseconds, set when discovery starts and when a disconnect is fully torn down.
     * It is compared against 800 ms to choose how a disconnect is handled.
     */
    private long discoverServicesTime = 0;
    /**
     * Delay in milliseconds before GET_SERVER_TIMEOUT closes the link, unless onServicesDiscovered
     * or a disconnect removes that message first.
     */
    private long getServerOut = 8000;
    /**
     * A new BleInfo is created on each connect. It receives the address and name when discovery
     * starts, and the version when a version reply arrives.
     */
    private BleInfo bleInfo;
    @Override
    public void setGattCallbacks(PabulumManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void connect(Context context, BluetoothDevice device) {
        L.i(TAG, "connect");
        bluetoothDevice = device;
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        mContext = context;
        pabulumBleConfig = PabulumBleConfig.getInstance();
        bleInfo = new BleInfo();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void disconnect() {
        L.i(TAG, "disconnect方法被调用");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    private final MyBluetoothGattCallback mGattCallback =
            new MyBluetoothGattCallback();

    public class MyBluetoothGattCallback extends BluetoothGattCallback {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //连接成功
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Removing any pending GET_BLE_SERVICE first means repeated connected events
                    // within 300 ms lead to a single discoverServices call. The message carries
                    // this gatt, and `handler` uses it later.
                    handler.removeMessages(GET_BLE_SERVICE);
                    Message message = Message.obtain();
                    message.what = GET_BLE_SERVICE;
                    message.obj = gatt;
                    handler.sendMessageDelayed(message, 300);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    //连接断开
                    if ((System.currentTimeMillis() - discoverServicesTime) > 800) {
                        L.i(TAG, "onDeviceDisconnected->Device disconnected");
                        discoverServicesTime = System.currentTimeMillis();
                        gatt.disconnect();
                        gatt.close();
                        handler.removeMessages(GET_SERVER_TIMEOUT);
                        // Clearing both characteristics makes hasZalvotiaUUID false, so writeValue
                        // drops new data until the next discovery.
                        mBluetoothGatt = null;
                        mZalvotiaWCharacteristic = null;
                        mZalvotiaNCharacteristic = null;
                        if (mCallbacks != null) {
                            mCallbacks.onDeviceDisconnected();
                        }
                    } else {
                        L.e(TAG, "连接断开间隔过短");
                        closeBluetoothGatt();
                        if (mCallbacks != null) {
                            mCallbacks.onDeviceDisconnected();
                        }
                    }
                }
            } else {
                // Any non-success status, whatever newState is, closes the gatt and passes the raw
                // status to onError.
                L.d(TAG, "onDeviceDisconnected->onConnectionStateChange fail");
                closeBluetoothGatt();
                if (mCallbacks != null) {
                    mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Discovery has answered, so the 8 s close-on-timeout is cancelled.
                handler.removeMessages(GET_SERVER_TIMEOUT);
                L.i(TAG, "onServicesDiscovered Success");
                L.i(TAG, "onServicesDiscovered status = " + status);
                List<BluetoothGattService> services = gatt.getServices();//获取设备的所有BluetoothGattService
                for (BluetoothGattService service : services) {
                    L.i(TAG, "获取服务的uuid: " + service.getUuid());
                }
                // An empty service list leads to disconnect, and the teardown then comes back
                // through onConnectionStateChange.
                if (services.size() != 0) {
                    if (mCallbacks != null) {
                        // onDeviceConnected fires as soon as any service exists. That happens
                        // before the ffb0 service or its characteristics are confirmed.
                        mCallbacks.onDeviceConnected();
                    }
                    L.i(TAG, "获取服务成功");
                    BluetoothGattService service = gatt.getService(ZALVOTIA_SERVICE_UUID);
                    if (service != null) {
                        mZalvotiaWCharacteristic = service.getCharacteristic(ZALVOTIA_WRITE_CHARACTERISTIC_UUID);
                        mZalvotiaNCharacteristic = service.getCharacteristic(ZALVOTIA_NOTIFY_CHARACTERISTIC_UUID);
                    }
                    // Notification setup is gated only on the write characteristic.
                    // enableZalvotiaIndication then uses mZalvotiaNCharacteristic directly.
                    if (hasZalvotiaUUID()) {
                        enableZalvotiaIndication();
                    }
                } else {
                    disconnect();
                }

            } else {
                L.i(TAG, "onServicesDiscoveredy异常");
                if (mCallbacks != null) {
                    mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            // Only successful writes to the ffb1 characteristic reach onWriteSuccess, with the
            // bytes read back from the characteristic.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(ZALVOTIA_WRITE_CHARACTERISTIC_UUID)) {
                byte[] b = characteristic.getValue();
                L.i(TAG, "onCharacteristicWrite " + ParseData.arr2Str(b));
                if (mCallbacks != null) {
                    mCallbacks.onWriteSuccess(b);
                }
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            byte[] b = characteristic.getValue();
            // Every notification also requests an RSSI read. The result arrives in
            // onReadRemoteRssi, so RSSI updates follow the notification rate.
            gatt.readRemoteRssi();
            handleData(b);
        }

        // CallBack when Zalvotia writes a Descriptor
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                L.i(TAG, "onDescriptorWrite");
                // A successful descriptor write is the last setup step. The first command is then
                // built by pabulumBleConfig and goes through the normal send queue.
                sendCMD((byte) -9, (byte) 0x00);
            } else {
                L.e(TAG, "Error on writing descriptor (" + status + ")");
                if (mCallbacks != null) {
                    mCallbacks.onError(ERROR_WRITE_DESCRIPTOR, status);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Only successful reads are forwarded. A failed RSSI read is passed to the superclass
            // and otherwise ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mCallbacks != null) {
                    mCallbacks.onReadRssi(rssi);
                }
            }
        }


    }

    @SuppressLint("MissingPermission")
    @Override
    public void closeBluetoothGatt() {
        handler.removeMessages(GET_SERVER_TIMEOUT);
        if (mBluetoothGatt != null) {
            disconnect();
            SystemClock.sleep(300);
            mBluetoothGatt.close();
            // refresh runs on the gatt object after close, before the reference is cleared.
            refresh(mBluetoothGatt);
            mBluetoothGatt = null;
            mZalvotiaWCharacteristic = null;
            mZalvotiaNCharacteristic = null;
            if (mCallbacks != null) {
                mCallbacks.onDeviceDisconnected();
            }
        }
    }

    /**
     * Turning notifications on takes two steps. setCharacteristicNotification enables local
     * delivery, and writing ENABLE_NOTIFICATION_VALUE to the 0x2902 descriptor tells the device to
     * send. If the first step returns false, no descriptor is written, onDescriptorWrite never
     * fires, and the initial command is never queued.
     */
    @SuppressLint("MissingPermission")
    private void enableZalvotiaIndication() {

        L.i(TAG, "enableZalvotiaIndication");

        boolean sendOk = mBluetoothGatt.setCharacteristicNotification(
                mZalvotiaNCharacteristic, true);
        List<BluetoothGattDescriptor> descriptors = mZalvotiaNCharacteristic
                .getDescriptors();
        if (sendOk) {
            Iterator<BluetoothGattDescriptor> iterator = descriptors.iterator();
            while (iterator.hasNext()) {
                BluetoothGattDescriptor bluetoothGattDescriptor = iterator
                        .next();
                // 0x2902 is the standard Client Characteristic Configuration descriptor. Every
                // descriptor with that UUID is written.
                if (CLIENT_CHARACTERISTIC_CONFIG_UUID.equals(bluetoothGattDescriptor.getUuid())) {
                    bluetoothGattDescriptor
                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
                }
            }

        }
        L.i(TAG, "enableZalvotiaIndication sync.......................");
    }



    /**
     * 检查是否已获取到写特征
     */
    private boolean hasZalvotiaUUID() {
        if (mZalvotiaWCharacteristic != null) {
            return true;
        }
        return false;
    }


    /**
     * addFirst with pollLast makes this a FIFO. Example: writeValue(A) then writeValue(B) gives
     * the deque [B, A], and pollLast sends A first.
     */
    private final LinkedBlockingDeque<byte[]> mSendQueue = new LinkedBlockingDeque<byte[]>();
    /**
     * Null data, or data sent with no write characteristic, is dropped silently. The pump is
     * started only when this item is the sole entry, meaning the queue was empty. Otherwise the
     * already scheduled pump picks it up.
     */
    public void writeValue(byte[] b) {
        if (!hasZalvotiaUUID()) {
            return;
        }
        if (b == null) {
            return;
        }
        if (mZalvotiaWCharacteristic == null) {
            return;
        }
        mSendQueue.addFirst(b);
        if (mSendQueue.size() <= 1) {
            mHandler.removeMessages(SEND_DATA_KEY);
            mHandler.sendEmptyMessageDelayed(SEND_DATA_KEY, 100);
        }
    }
    private final int SEND_DATA_KEY = 1;
    /**
     * Gap in milliseconds between successive packets once the pump is running.
     */
    private final int SEND_DATA_TIME = 200;
    /**
     * Each SEND_DATA_KEY message sends one packet and schedules the next one 200 ms later. When
     * the queue is found empty, nothing is rescheduled and the chain stops until writeValue
     * restarts it. Example: three writes queued together go out at roughly 100, 300 and 500 ms.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND_DATA_KEY && mSendQueue.size() > 0) {
                byte[] sendData = mSendQueue.pollLast();
                if (sendData != null) {
                    if (mZalvotiaWCharacteristic != null) {
                        mZalvotiaWCharacteristic.setValue(sendData);
                        mZalvotiaWCharacteristic
                                .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        // WRITE_TYPE_NO_RESPONSE is set before each write. When
                        // writeCharacteristic returns false, the packet has already been polled
                        // and is not requeued.
                        boolean success = mBluetoothGatt
                                .writeCharacteristic(mZalvotiaWCharacteristic);
                        if (success) {
                            L.i(TAG, "writeValue: bytes = " + ParseData.arr2Str(sendData));
                        }

                    }
                }
                mHandler.sendEmptyMessageDelayed(SEND_DATA_KEY, SEND_DATA_TIME);
            }
        }
    };


    /**
     * This method and every other send method below go through writeValue. They therefore share
     * its FIFO order, its 200 ms spacing and its drop rules.
     */
    public void sendCMD(byte cmdType, byte order) {
        writeValue(pabulumBleConfig.initByteArray(cmdType,  order));
    }
    public void sendCMDTime( byte orderType){
        writeValue(pabulumBleConfig.initByteArrayTime(orderType));
    }
    /**
     * Example: secAll 125 gives min 2 and sec 5, so time is {2, 5}. A secAll of zero or less
     * leaves {0, 0}. The casts keep only the low eight bits of each value.
     */
    public void sendCMDTime( byte orderType,int  secAll){
        byte[] time = new byte[2];
        if(secAll>0){
            int min = secAll/60;
            int sec = secAll%60;
            time[0]= (byte) min;
            time[1]= (byte) sec;
        }
        writeValue(pabulumBleConfig.initByteArrayTimeLess(orderType, time));
    }
    public void sendCMDStopAlarm(){
        writeValue(pabulumBleConfig.initByteArrayStopAlarm());
    }
    public void setWeight(int isWeight) {
        writeValue(pabulumBleConfig.initSetWeighCMD(isWeight));
    }

    public void powerOff() {
        writeValue(pabulumBleConfig.initPowerOffCMD());
    }


    public void setData(long did, int type) {
        writeValue(pabulumBleConfig.initSetCMD(did, type));
    }

    public void getDid() {
        writeValue(pabulumBleConfig.initGetDID());
    }

    public void getVersion() {
        writeValue(pabulumBleConfig.initGetVersion());
    }

    public void getUnits() {
        writeValue(pabulumBleConfig.initGetUnits());
    }



    /**
     * Only the first key found, in the order tested below, is dispatched. A parsed reply holding
     * several keys therefore reaches a single callback. Key 0 carries FoodData, and key 13
     * triggers getStopAlarm.
     */
    private void handleData(byte[] b) {
        if (mCallbacks == null) {
            return;
        }
        SparseArray<Object> values =pabulumBleConfig.handleBLEData(b);
        if (values == null || values.size() == 0) {
            return;
        }
        if (values.indexOfKey(0) >= 0) {
            FoodData foodData = (FoodData) values.get(0);
            mCallbacks.getFoodWeight(foodData);
        } else  if (values.indexOfKey(KEY_VERSION) >= 0) {
            String version = (String) values.get(KEY_VERSION);
            L.e(TAG, "version：" + version);
            L.e(TAG, "address：" + bluetoothDevice.getAddress());
            // A version reply also cancels the authentication timer, so onAuthStatus(false) will
            // not fire from the timeout.
            cancelTimer();
            mCallbacks.getBleVersion(version);
            bleInfo.setVersion(version);
        } else if (values.indexOfKey(KEY_ORDER) >= 0) {
            // Casting an Object with (byte) or (int) unboxes it. The parser must therefore store a
            // Byte or an Integer respectively, or a ClassCastException is thrown here.
            byte order = (byte) values.get(KEY_ORDER);
            mCallbacks.getDeviceUnit(order);
        } else if (values.indexOfKey(KEY_IS_AUTH) >= 0) {
            cancelTimer();
            boolean isAuth = (Boolean) values.get(KEY_IS_AUTH);
            L.e(TAG, "IS_AUTH:" + isAuth);
            onAuthStatus(isAuth);
        } else if (values.indexOfKey(KEY_PIT_INDEX) >= 0) {
            int pitIndex = (int) values.get(KEY_PIT_INDEX);
            mCallbacks.getBleDID(pitIndex);
        }else if(values.indexOfKey(KEY_COUNTDOWN_TIME_TYPE) >=0){
            int countDownTime = (int) values.get(KEY_COUNTDOWN_TIME_TYPE);
            mCallbacks.getTimeStatus(countDownTime);
        }else if(values.indexOfKey(KEY_SET_TIME) >=0){
            int timeStampAll = (int) values.get(KEY_SET_TIME);
            mCallbacks.getSynTime(PabulumBleConfig.CMD_SET_TIME, timeStampAll);
        }else if(values.indexOfKey(KEY_COOKING_TIME) >=0){
            int cookingTime = (int) values.get(KEY_COOKING_TIME);
            mCallbacks.getCountdownStart(cookingTime);
        }else if(values.indexOfKey(KEY_COUNTDOWN_TIME) >=0){
            int countdownTime = (int) values.get(KEY_COUNTDOWN_TIME);
            mCallbacks.getSynTime(PabulumBleConfig.CMD_COUNTDOWN, countdownTime);

        }else if(values.indexOfKey(KEY_PLAY_TYPE) >=0){
            int playStatus = (int) values.get(KEY_PLAY_TYPE);
            mCallbacks.getSynTime(PabulumBleConfig.CMD_PLAY_TYPE, playStatus);
        }else if(values.indexOfKey(KEY_MENUID) >=0){
            int menuId = (int) values.get(KEY_MENUID);
            mCallbacks.getSynTime(PabulumBleConfig.CMD_MENU_ID, menuId);
        }else if(values.indexOfKey(KEY_UNITS) >=0){
            int[] units = (int[]) values.get(KEY_UNITS);
            mCallbacks.getUnits(units);
        }else if(values.indexOfKey(KEY_ERROR_CODES) >=0){
            int[] errcodes = (int[]) values.get(KEY_ERROR_CODES);
            mCallbacks.getErrCode(errcodes);
        }else if(values.indexOfKey(13) >=0){
            mCallbacks.getStopAlarm();
        }else if(values.indexOfKey(KEY_PASSTHROUGH_DATA) >=0){
            byte[] passthroughData = (byte[]) values.get(KEY_PASSTHROUGH_DATA);
            mCallbacks.getPenetrateData(passthroughData);
        }
    }




    /**
     * Labels passed to onError together with the raw GATT status.
     */
    private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    private static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";

    /**
     * Public service UUID. The write characteristic is ffb1, and the notify characteristic is
     * ffb2.
     */
    public static final String SERVICE_UUID_STR = "0000ffb0-0000-1000-8000-00805f9b34fb";
    private static final UUID ZALVOTIA_SERVICE_UUID = UUID.fromString(SERVICE_UUID_STR);
    private static final UUID ZALVOTIA_NOTIFY_CHARACTERISTIC_UUID = UUID
            .fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID ZALVOTIA_WRITE_CHARACTERISTIC_UUID = UUID
            .fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGattCharacteristic mZalvotiaWCharacteristic;
    private BluetoothGattCharacteristic mZalvotiaNCharacteristic;



    private static PabulumManager managerInstance = null;

    /**
     * Lazily creates one shared instance under the class lock. The class has no private
     * constructor, so `new PabulumManager()` elsewhere creates separate instances that this method
     * does not track.
     */
    public static synchronized PabulumManager getPabulumManager() {
        if (managerInstance == null) {
            managerInstance = new PabulumManager();
        }
        return managerInstance;
    }



    static {
        // Loads a native library when the class is first initialised. An UnsatisfiedLinkError is
        // caught and only passed to L.e, so the class still loads without it.
        try {
            System.loadLibrary("zalvotia-lib");
            L.e(TAG, "load libs!");
        } catch (UnsatisfiedLinkError e) {
            L.e(TAG, "not found libs!");
        }
    }

    /**
     * Queues the auth bytes and starts a 2 s timer. A KEY_IS_AUTH reply or a version reply cancels
     * the timer; if neither comes in time, onAuthStatus(false) runs.
     */
    private void auth() {
        L.e(TAG, "auth");
        writeValue(pabulumBleConfig.initAuthBytes());
        startTimer();
    }


    /**
     * isAuth only reaches L.e. onIndicationSuccess is called for both true and false, whether from
     * a reply or from the timer.
     */
    private void onAuthStatus(boolean isAuth) {
        L.e(TAG, "isAuth = " + isAuth);
        mCallbacks.onIndicationSuccess();
    }



    /**
     * Bound to the looper of the thread that creates this instance. It drives discovery, the
     * service timeout and the auth timer.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_BLE_SERVICE:
                    BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                    // The timestamp is set even when gatt is null, so it still affects the 800 ms
                    // disconnect check.
                    discoverServicesTime = System.currentTimeMillis();
                    if (gatt != null) {
                        L.i(TAG, "连接成功,正在获取服务");
                        gatt.discoverServices();
                        bleInfo.setAddress(bluetoothDevice.getAddress());
                        bleInfo.setName(bluetoothDevice.getName());
                        //开始计时，超时仍未获取到服务则关闭连接
                        handler.sendEmptyMessageDelayed(GET_SERVER_TIMEOUT, getServerOut);
                    }
                    break;
                // Discovery did not answer within getServerOut, so the link is torn down and
                // onDeviceDisconnected fires.
                case GET_SERVER_TIMEOUT:
                    L.i(TAG, "获取服务超时");
                    closeBluetoothGatt();
                    break;
                default:

                    break;
            }
        }
    };


    /**
     * Keys for the SparseArray returned by handleBLEData. They must match the keys the parser
     * stores. Keys 0 and 13 are used as literals in handleData.
     */
    private static final int KEY_PIT_INDEX = 4;
    private static final int KEY_IS_AUTH = 3;
    private static final int KEY_VERSION = 2;
    private static final int KEY_ORDER = 1;
    private static final int KEY_MENUID = 10;
    private static final int KEY_PLAY_TYPE = 9;
    private static final int KEY_COUNTDOWN_TIME = 8;
    private static final int KEY_COOKING_TIME = 7;
    private static final int KEY_SET_TIME = 6;
    private static final int KEY_COUNTDOWN_TIME_TYPE = 5;
    private static final int KEY_UNITS = 11;
    private static final int KEY_ERROR_CODES = 12;
    private static final int KEY_PASSTHROUGH_DATA = 14;
    /**
     * refreshDeviceCache, using reflections
     */
    private void refresh(BluetoothGatt bluetoothGatt) {
        try {
            L.e(TAG, "refresh device cache");
            final Method refresh = bluetoothGatt.getClass().getMethod("refresh",
                    (Class[]) null);
            if (refresh != null) {
                boolean success = (boolean) refresh.invoke(bluetoothGatt, (Object[]) null);
                if (!success) {
                    L.e(TAG, "refresh failed");
                }
            }
        } catch (Exception e) {
            L.e(TAG, "An exception occurred while refreshing device cache");
        }
    }

    private Context mContext;


    /**
     * Posted on `handler`. It fires once, 2 s after startTimer, unless cancelTimer removes it
     * first.
     */
    private Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            L.e(TAG, "倒计时结束");
            onAuthStatus(false);
        }
    };

    private void startTimer() {
        // Removing first ensures at most one pending timer, so calling auth twice restarts the 2 s
        // window instead of stacking timeouts.
        cancelTimer();
        handler.postDelayed(timerRunnable, 2000);
    }

    private void cancelTimer() {
        handler.removeCallbacks(timerRunnable);
    }

}
