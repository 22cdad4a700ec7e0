/*
 * Tests PabulumManager on its own against a simulated Scale. A dynamic proxy implements
 * PabulumManagerCallbacks and records each call's name and arguments. From that record the tests
 * read what was reported, what was written (via onWriteSuccess) and in what order. They cover the
 * connect sequence and its timing, the spacing of queued commands, the decoding of each
 * notification, failed statuses, the discovery timeout and a link lost before discovery.
 */
package cn.net.zalvotia.pabulumlibrary.pabulum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;


import cn.net.zalvotia.pabulumlibrary.entity.FoodData;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig;
import cn.net.zalvotia.pabulumlibrary.utils.ParseData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PabulumManagerTest {
    private static final byte T = 4;
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    private final PabulumManager manager = new PabulumManager();
    private Scale scale;

    @Before
    public void connect() {
        PabulumBleConfig.getInstance().setDeviceType(T);
        manager.setGattCallbacks((PabulumManagerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PabulumManagerCallbacks.class}, (proxy, method, a) -> {
                    calls.add(method.getName());
                    args.add(a);
                    return null;
                }));
        scale = new Scale();
        manager.connect(RuntimeEnvironment.getApplication(), scale.device);
    }

    /**
     * Returns the arguments of the latest call with that name. It throws if there was no such
     * call, because lastIndexOf then gives -1.
     */
    private Object[] last(String name) {
        return args.get(calls.lastIndexOf(name));
    }

    private List<byte[]> written() {
        List<byte[]> w = new ArrayList<>();
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).equals("onWriteSuccess")) w.add((byte[]) args.get(i)[0]);
        }
        return w;
    }

    /**
     * Builds HEAD and device type T, then the command and payload; e.g. frame(0x11, 3) is AC 04 11
     * 03.
     */
    private static byte[] frame(int... v) {
        byte[] b = new byte[v.length + 2];
        b[0] = (byte) 0xAC;
        b[1] = T;
        for (int i = 0; i < v.length; i++) b[i + 2] = (byte) v[i];
        return b;
    }

    @Test
    public void sessionFindsServicesEnablesNotificationsAndSendsF7() {
        shadowOf(scale.gatt).notifyConnection(Scale.ADDRESS);
        // The manager reports nothing for 300 ms after connecting. At 300 ms onDeviceConnected
        // arrives, with the CCCD set to notifications and the description written, and the F7
        // frame follows 100 ms later.
        Scale.idle(299);
        assertEquals(List.of(), calls);
        Scale.idle(1);
        assertEquals(List.of("onDeviceConnected"), calls);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, scale.cccd.getValue());
        assertArrayEquals(new byte[]{'g'}, scale.description.getValue());
        Scale.idle(100);
        assertEquals(List.of("AC 04 F7 00"), hex(written()));
    }

    @Test
    public void commandsAreWrittenInOrder200msApart() {
        scale.connected();
        manager.sendCMD((byte) 1, (byte) 2);
        manager.sendCMDTime((byte) 3);
        manager.sendCMDTime((byte) 4, 125);
        manager.sendCMDStopAlarm();
        manager.setWeight(1);
        manager.powerOff();
        manager.setData(0x01020304L, 6);
        manager.getDid();
        manager.getVersion();
        manager.getUnits();
        // By 100 ms both F7 and the first queued command are written. The next command goes out
        // 200 ms later at 300 ms, and the rest follow at the same spacing.
        Scale.idle(100);
        assertEquals(2, written().size());
        Scale.idle(199);
        assertEquals(2, written().size());
        Scale.idle(1);
        assertEquals(3, written().size());
        Scale.idle(2000);
        // 04 02 05 is sendCMDTime(4, 125): 125 seconds split into 2 minutes and 5 seconds. setData
        // writes the did big-endian in four bytes, then the type.
        assertEquals(List.of("AC 04 F7 00", "AC 04 01 02", "AC 04 20 03", "AC 04 22 04 02 05", "AC 04 26",
                "AC 04 30 01", "AC 04 31", "AC 04 32 01 02 03 04 06", "AC 04 33", "AC 04 34", "AC 04 35"), hex(written()));
    }

    @Test
    public void eachNotificationReachesItsCallback() {
        scale.connected();
        shadowOf(scale.gatt).setRssi(-61);
        // Unit 2, then FF FF FF F6, which toInt reads as -10 because four bytes fill all 32 bits
        // of the int.
        scale.send(frame(0x10, 2, 0xFF, 0xFF, 0xFF, 0xF6));
        FoodData food = (FoodData) last("getFoodWeight")[0];
        assertEquals(-10, food.getWeight());
        assertEquals(2, food.getUnit());
        assertEquals(-61, last("onReadRssi")[0]);
        // Each case pairs a frame with the expected calls, written as the name plus deepToString
        // of the arguments. Multi-byte values are big-endian, e.g. 01 2C is 300, and 33 is 0x21,
        // the command byte that getSynTime passes on. The last three cases give no call: an
        // unknown command, a head other than AC, and a bare three-byte frame that is not stop
        // alarm.
        Object[][] cases = {
                {frame(0x11, 3), "getDeviceUnit[3]"},
                {frame(0x34, '1', '.', '2'), "getBleVersion[1.2]"},
                {frame(0x33, 0, 0, 1, 2), "getBleDID[258]"},
                {frame(0x20, 1), "getTimeStatus[1]"},
                {frame(0x21, 0x10, 0, 0, 1), "getSynTime[33, 268435457]"},
                {frame(0x23, 1, 44), "getCountdownStart[300]"},
                {frame(0x22, 0, 90), "getSynTime[34, 90]"},
                {frame(0x24, 2), "getSynTime[36, 2]"},
                {frame(0x25, 7), "getSynTime[37, 7]"},
                {frame(0x35, 0, 1, 3), "getUnits[[0, 1, 3]]"},
                {frame(0x12, 5, 200), "getErrCode[[5, 200]]"},
                {frame(0x26), "getStopAlarmnull"},
                {frame(0x40, 9, 8), "getPenetrateData[[9, 8]]"},
                {frame(0x36, 1), "onIndicationSuccessnull"},
                {frame(0x7F, 1), ""},
                {new byte[]{0x55, T, 0x11, 3}, ""},
                {frame(0x11), ""},
        };
        for (Object[] c : cases) {
            calls.clear();
            args.clear();
            scale.send((byte[]) c[0]);
            String got = "";
            for (int i = 0; i < calls.size(); i++) {
                // RSSI reads are dropped here, so each case lists only its own callback.
                if (!calls.get(i).equals("onReadRssi")) got += calls.get(i) + Arrays.deepToString(args.get(i));
            }
            assertEquals(c[1], got);
        }
    }

    @Test
    public void failedStatusesReachOnError() {
        BluetoothGattCallback callback = shadowOf(scale.gatt).getGattCallback();
        // A failed status reaches onError with a message naming the step and the status as the
        // code.
        callback.onServicesDiscovered(scale.gatt, 129);
        assertEquals("[Error on discovering services, 129]", Arrays.toString(last("onError")));
        callback.onDescriptorWrite(scale.gatt, scale.cccd, 5);
        assertEquals("[Error on writing descriptor, 5]", Arrays.toString(last("onError")));
        // A failed disconnect also closes the GATT and reports onDeviceDisconnected.
        callback.onConnectionStateChange(scale.gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        Scale.idle(0);
        assertEquals("[Error on connection state change, 133]", Arrays.toString(last("onError")));
        assertTrue(shadowOf(scale.gatt).isClosed());
        assertTrue(calls.contains("onDeviceDisconnected"));
    }

    @Test
    public void noServicesWithin8sClosesTheLink() {
        shadowOf(scale.gatt).removeDiscoverableService(scale.service);
        shadowOf(scale.gatt).notifyConnection(Scale.ADDRESS);
        // With no service to discover, the manager gives up 8 s after its 300 ms wait. The GATT is
        // still open at 8299 ms and closed at 8300, and only a disconnect is reported.
        Scale.idle(8299);
        assertFalse(shadowOf(scale.gatt).isClosed());
        Scale.idle(1);
        assertTrue(shadowOf(scale.gatt).isClosed());
        assertEquals(List.of("onDeviceDisconnected"), calls);
    }

    @Test
    public void aLinkLostBeforeServicesArriveLeavesTheNextLinkAlone() throws InterruptedException {
        // status 8 (link loss) ends in closeBluetoothGatt; status 0 over 800 ms after discovery closes in place
        for (int status : new int[]{8, 0}) {
            shadowOf(scale.gatt).removeDiscoverableService(scale.service);
            shadowOf(scale.gatt).notifyConnection(Scale.ADDRESS);
            Scale.idle(1300);
            // A real sleep rather than idle, so that more than 800 ms pass on the clock the
            // manager reads.
            if (status == 0) Thread.sleep(801);
            shadowOf(scale.gatt).getGattCallback().onConnectionStateChange(scale.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            Scale.idle(0);
            calls.clear();
            manager.connect(RuntimeEnvironment.getApplication(), scale.device);
            // 1300 plus 7500 ms passes the first link's 8300 ms deadline but not the new link's
            // own. So any close or callback here would have come from the first link's timer.
            Scale.idle(7500);
            assertFalse(shadowOf(scale.gatt).isClosed());
            assertEquals(List.of(), calls);
        }
    }

    private static List<String> hex(List<byte[]> frames) {
        List<String> h = new ArrayList<>();
        for (byte[] b : frames) h.add(ParseData.arr2Str(b));
        return h;
    }
}
