/*
 * The link events repeat BleProfileService's public on... methods, so a subclass of it can
 * implement this interface without writing them again. The get... methods carry data decoded from
 * the scale's frames, and getSynTime also passes the command byte the value came from.
 */
package cn.net.zalvotia.pabulumlibrary.pabulum;

import cn.net.zalvotia.pabulumlibrary.entity.FoodData;

/**
 * What PabulumManager reports of the link and of the scale's data.
 */
public interface PabulumManagerCallbacks {

    void onDeviceConnected();

    void onDeviceDisconnected();

    void onError(String message, int errorCode);

    void onReadRssi(int rssi);

    void onWriteSuccess(byte[] value);

    void onIndicationSuccess();

    void getFoodWeight(FoodData foodData);

    void getDeviceUnit(byte unit);

    void getBleVersion(String version);

    void getBleDID(int did);

    void getTimeStatus(int status);

    void getSynTime(byte cmdType, int time);

    void getCountdownStart(int timeS);

    void getUnits(int[] units);

    void getErrCode(int[] errCodes);

    void getStopAlarm();

    void getPenetrateData(byte[] data);
}
