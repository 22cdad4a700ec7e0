/*
 * Turns each scale report into a broadcast. initializeManager gives PabulumManager this service as
 * its callbacks, link events reach BleProfileService's broadcasting methods, and each get...
 * method here sends one Intent with its own action and extra.
 */
package cn.net.zalvotia.pabulumlibrary.pabulum;

import android.content.Intent;

import cn.net.zalvotia.pabulumlibrary.bleprofile.BleManager;
import cn.net.zalvotia.pabulumlibrary.bleprofile.BleProfileService;
import cn.net.zalvotia.pabulumlibrary.entity.FoodData;

/**
 * Connects PabulumManager to the scale and broadcasts the scale's data to the activity.
 */
public class PabulumService extends BleProfileService implements PabulumManagerCallbacks {

    @Override
    protected BleManager<?> initializeManager() {
        final PabulumManager manager = PabulumManager.getPabulumManager();
        // The callbacks are set before returning because BleProfileService calls connect on the
        // result straight away, and the manager reports the link through them.
        manager.setGattCallbacks(this);
        return manager;
    }

    @Override
    public void getFoodWeight(FoodData foodData) {
        sendBroadcast(new Intent("zalvotia.net.cn.FOOD_DATA").putExtra("zalvotia.net.cn.EXTRA_FOOD_DATA", foodData));
    }

    @Override
    public void getDeviceUnit(byte unit) {
        sendBroadcast(new Intent("zalvotia.net.cn.DEVICE_UNIT").putExtra("zalvotia.net.cn.EXTRA_DEVICE_UNIT", unit));
    }

    @Override
    public void getBleVersion(String version) {
        sendBroadcast(new Intent("zalvotia.net.cn.BLE_VERSION").putExtra("zalvotia.net.cn.EXTRA_BLE_VERSION", version));
    }

    @Override
    public void getBleDID(int did) {
        // The action and the extra use the same string here, as they do for the timer, sync time,
        // countdown and passthrough broadcasts, so a receiver reads the value under the action's
        // own name.
        sendBroadcast(new Intent("zalvotia.net.cn.BLE_DID").putExtra("zalvotia.net.cn.BLE_DID", did));
    }

    @Override
    public void getTimeStatus(int status) {
        sendBroadcast(new Intent("zalvotia.net.cn.TIMING").putExtra("zalvotia.net.cn.TIMING", status));
    }

    @Override
    public void getSynTime(byte cmdType, int time) {
        // cmdType lets a receiver tell apart the frames that all arrive here; PabulumManagerTest
        // sees 0x21, 0x22, 0x24 and 0x25 delivered through getSynTime.
        sendBroadcast(new Intent("zalvotia.net.cn.SYN_TIME").putExtra("zalvotia.net.cn.SYN_TIME", time)
                .putExtra("zalvotia.net.cn.SYN_TIME_CMD_TYPE", cmdType));
    }

    @Override
    public void getCountdownStart(int timeS) {
        sendBroadcast(new Intent("zalvotia.net.cn.TIMING_COUNTDOWN").putExtra("zalvotia.net.cn.TIMING_COUNTDOWN", timeS));
    }

    @Override
    public void getUnits(int[] units) {
        sendBroadcast(new Intent("zalvotia.net.cn.DEVICE_UNITS").putExtra("zalvotia.net.cn.EXTRA_DEVICE_UNITS", units));
    }

    @Override
    public void getErrCode(int[] errCodes) {
        sendBroadcast(new Intent("zalvotia.net.cn.DEVICE_ERRS").putExtra("zalvotia.net.cn.EXTRA_DEVICE_ERRS", errCodes));
    }

    @Override
    public void getStopAlarm() {
        sendBroadcast(new Intent("zalvotia.net.cn.STOP_ALARM"));
    }

    @Override
    public void getPenetrateData(byte[] data) {
        sendBroadcast(new Intent("zalvotia.net.cn.PENETRATE_DATA").putExtra("zalvotia.net.cn.PENETRATE_DATA", data));
    }
}
