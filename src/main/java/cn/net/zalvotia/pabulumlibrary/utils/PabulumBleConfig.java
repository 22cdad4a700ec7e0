package cn.net.zalvotia.pabulumlibrary.utils;

import android.util.SparseArray;

import cn.net.zalvotia.pabulumlibrary.entity.FoodData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The scale's protocol. Every frame, both ways, is HEAD (0xAC, as in the advertisement), the
 * device type set at scan, a command byte, then the payload; numbers are big-endian. The scale
 * answers a request with the same command byte. Once notifications are on, PabulumManager sends
 * command 0xF7 with order 0x00.
 */
public class PabulumBleConfig {
    public static final byte HEAD = (byte) 0xAC;

    public static final byte CMD_WEIGHT = 0x10;       // in: unit, weight (signed)
    public static final byte CMD_UNIT = 0x11;         // in: unit
    public static final byte CMD_ERRORS = 0x12;       // in: an error code a byte
    public static final byte CMD_TIMER = 0x20;        // out: order type; in: timer status
    public static final byte CMD_SET_TIME = 0x21;     // in: time
    public static final byte CMD_COUNTDOWN = 0x22;    // out: order type, minutes, seconds; in: countdown time
    public static final byte CMD_COOKING_TIME = 0x23; // in: countdown start, seconds
    public static final byte CMD_PLAY_TYPE = 0x24;    // in: play status
    public static final byte CMD_MENU_ID = 0x25;      // in: menu id
    public static final byte CMD_STOP_ALARM = 0x26;   // out: stop it; in (no payload): it stopped
    public static final byte CMD_SET_WEIGH = 0x30;    // out: weigh or not
    public static final byte CMD_POWER_OFF = 0x31;    // out
    public static final byte CMD_SET = 0x32;          // out: did (4 bytes), type
    public static final byte CMD_DID = 0x33;          // out: ask; in: did
    public static final byte CMD_VERSION = 0x34;      // out: ask; in: version text (ASCII)
    public static final byte CMD_UNITS = 0x35;        // out: ask; in: a unit a byte
    public static final byte CMD_AUTH = 0x36;         // out: ask; in: 1 authorised, 0 not
    public static final byte CMD_PASSTHROUGH = 0x40;  // in: bytes passed on as they are

    private static PabulumBleConfig instance = null;
    private byte deviceType;

    public static synchronized PabulumBleConfig getInstance() {
        if (instance == null) {
            instance = new PabulumBleConfig();
        }
        return instance;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(byte deviceType) {
        this.deviceType = deviceType;
    }

    private byte[] frame(byte cmd, byte... payload) {
        byte[] b = new byte[3 + payload.length];
        b[0] = HEAD;
        b[1] = deviceType;
        b[2] = cmd;
        System.arraycopy(payload, 0, b, 3, payload.length);
        return b;
    }

    public byte[] initByteArray(byte cmdType, byte order) {
        return frame(cmdType, order);
    }

    public byte[] initByteArrayTime(byte orderType) {
        return frame(CMD_TIMER, orderType);
    }

    public byte[] initByteArrayTimeLess(byte orderType, byte[] time) {
        return frame(CMD_COUNTDOWN, orderType, time[0], time[1]);
    }

    public byte[] initByteArrayStopAlarm() {
        return frame(CMD_STOP_ALARM);
    }

    public byte[] initSetWeighCMD(int isWeight) {
        return frame(CMD_SET_WEIGH, (byte) isWeight);
    }

    public byte[] initPowerOffCMD() {
        return frame(CMD_POWER_OFF);
    }

    public byte[] initSetCMD(long did, int type) {
        return frame(CMD_SET, (byte) (did >> 24), (byte) (did >> 16), (byte) (did >> 8), (byte) did, (byte) type);
    }

    public byte[] initGetDID() {
        return frame(CMD_DID);
    }

    public byte[] initGetVersion() {
        return frame(CMD_VERSION);
    }

    public byte[] initGetUnits() {
        return frame(CMD_UNITS);
    }

    public byte[] initAuthBytes() {
        return frame(CMD_AUTH);
    }

    /**
     * One entry, under PabulumManager's key for what the frame carries; none for a frame it does
     * not know.
     */
    public SparseArray<Object> handleBLEData(byte[] b) {
        SparseArray<Object> list = new SparseArray<>();
        if (b == null || b.length < 3 || b[0] != HEAD || (b.length == 3 && b[2] != CMD_STOP_ALARM)) {
            return list;
        }
        byte[] p = Arrays.copyOfRange(b, 3, b.length);
        switch (b[2]) {
            case CMD_WEIGHT:
                list.put(0, new FoodData(toInt(p, 1), p[0]));
                break;
            case CMD_UNIT:
                list.put(1, p[0]);
                break;
            case CMD_VERSION:
                list.put(2, new String(p, StandardCharsets.US_ASCII));
                break;
            case CMD_AUTH:
                list.put(3, p[0] != 0);
                break;
            case CMD_DID:
                list.put(4, toInt(p, 0));
                break;
            case CMD_TIMER:
                list.put(5, toInt(p, 0));
                break;
            case CMD_SET_TIME:
                list.put(6, toInt(p, 0));
                break;
            case CMD_COOKING_TIME:
                list.put(7, toInt(p, 0));
                break;
            case CMD_COUNTDOWN:
                list.put(8, toInt(p, 0));
                break;
            case CMD_PLAY_TYPE:
                list.put(9, toInt(p, 0));
                break;
            case CMD_MENU_ID:
                list.put(10, toInt(p, 0));
                break;
            case CMD_UNITS:
                list.put(11, toInts(p));
                break;
            case CMD_ERRORS:
                list.put(12, toInts(p));
                break;
            case CMD_STOP_ALARM:
                list.put(13, true);
                break;
            case CMD_PASSTHROUGH:
                list.put(14, p);
                break;
        }
        return list;
    }

    private static int toInt(byte[] p, int from) {
        int v = 0;
        for (int i = from; i < p.length; i++) {
            v = (v << 8) | (p[i] & 0xFF);
        }
        return v;
    }

    private static int[] toInts(byte[] p) {
        int[] v = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            v[i] = p[i] & 0xFF;
        }
        return v;
    }
}
