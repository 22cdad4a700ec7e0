/*
 * A concrete BleProfileServiceReadyActivity used by the tests. Each hook appends its name and
 * arguments to log, so a test can assert exactly what reached the activity and in what order.
 * onServiceBinded keeps the binder so tests can call it directly.
 */
package cn.net.zalvotia.pabulumlibrary.bleprofile;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import cn.net.zalvotia.pabulumlibrary.entity.FoodData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An app's activity, as an app subclasses the library's: it writes down each hook it gets. */
public class ScaleActivity extends BleProfileServiceReadyActivity {
    /**
     * Entries take the form "hook args", with arrays printed through Arrays.toString and bytes in
     * decimal, so the expected strings in the tests must match that form.
     */
    final List<String> log = new ArrayList<>();
    BleProfileService.LocalBinder binder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate for the theme to apply to the window the base
        // activity creates.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStartScan() {
        log.add("onStartScan");
    }

    @Override
    protected void onLeScanCallback(BluetoothDevice device, int rssi) {
        log.add("onLeScanCallback " + device.getAddress() + " " + rssi);
    }

    @Override
    protected void onServiceBinded(BleProfileService.LocalBinder binder) {
        this.binder = binder;
        log.add("onServiceBinded");
    }

    @Override
    protected void onStateChanged(int state) {
        log.add("onStateChanged " + state);
        // Unlike most hooks here, this one calls the base after logging, so whatever the base does
        // on a state change still runs.
        super.onStateChanged(state);
    }

    @Override
    protected void bluetoothStateOn() {
        log.add("bluetoothStateOn");
    }

    @Override
    protected void bluetoothStateOff() {
        log.add("bluetoothStateOff");
    }

    @Override
    protected void bluetoothTurningOn() {
        log.add("bluetoothTurningOn");
    }

    @Override
    protected void bluetoothTurningOff() {
        log.add("bluetoothTurningOff");
        // Calls the base after logging, as onStateChanged does. The tests that turn the adapter
        // off expect the scan to stop and the link to close, which the log entry alone would not
        // do.
        super.bluetoothTurningOff();
    }

    @Override
    protected void onReadRssi(int rssi) {
        log.add("onReadRssi " + rssi);
    }

    @Override
    protected void onError(String message, int errorCode) {
        log.add("onError " + message + " " + errorCode);
    }

    @Override
    protected void getFoodData(FoodData data) {
        // Weight and unit are logged as raw numbers, e.g. getFoodData 500 1 for a 500 weight in
        // unit 1.
        log.add("getFoodData " + data.getWeight() + " " + data.getUnit());
    }

    @Override
    protected void getUnit(byte u) {
        log.add("getUnit " + u);
    }

    @Override
    protected void getUnits(int[] data) {
        log.add("getUnits " + Arrays.toString(data));
    }

    @Override
    protected void getBleVersion(String s) {
        log.add("getBleVersion " + s);
    }

    @Override
    protected void getBleDID(int did) {
        log.add("getBleDID " + did);
    }

    @Override
    protected void getTimeStatus(int status) {
        log.add("getTimeStatus " + status);
    }

    @Override
    protected void getCountdownStart(int timeS) {
        log.add("getCountdownStart " + timeS);
    }

    @Override
    protected void getSynTime(byte cmdType, int time) {
        // cmdType is a signed byte, so a command byte above 0x7F would print as a negative number.
        log.add("getSynTime " + cmdType + " " + time);
    }

    @Override
    protected void getErrCodes(int[] data) {
        log.add("getErrCodes " + Arrays.toString(data));
    }

    @Override
    protected void getStopAlarm() {
        log.add("getStopAlarm");
    }

    @Override
    protected void getPenetrateData(byte[] data) {
        log.add("getPenetrateData " + Arrays.toString(data));
    }

    @Override
    protected void onWriteSuccess(byte[] value) {
        log.add("onWriteSuccess " + Arrays.toString(value));
    }
}
