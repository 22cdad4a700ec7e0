/*
 * Drives the whole path from ScaleActivity through PabulumService and PabulumManager to a
 * simulated Scale under Robolectric. Setup builds the service by hand, registers its binder so the
 * activity's bindService reaches it, and replays the start request the activity made. The tests
 * then check the activity's log for a full session, for the adapter turning off and for each
 * service callback, and check that the GATT ends closed.
 */
package cn.net.zalvotia.pabulumlibrary.bleprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import cn.net.zalvotia.pabulumlibrary.entity.FoodData;
import cn.net.zalvotia.pabulumlibrary.pabulum.PabulumService;
import cn.net.zalvotia.pabulumlibrary.pabulum.Scale;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Scale scale = new Scale();
    private ServiceController<PabulumService> service;
    private ActivityController<ScaleActivity> controller;
    private ScaleActivity activity;

    /** The app connects to the scale that it found; the test does Android's part for the service. */
    @Before
    public void connectDevice() {
        PabulumBleConfig.getInstance().setDeviceType((byte) 4);
        service = Robolectric.buildService(PabulumService.class).create();
        // Robolectric does not start services on its own. So the created service's binder is
        // registered for bindService here, and the started intent is fed to onStartCommand by hand
        // below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PabulumService.class),
                service.get().onBind(null));
        controller = Robolectric.buildActivity(ScaleActivity.class).setup();
        activity = controller.get();
        // Drops what setup logged, so the onServiceBinded that the first test expects must come
        // from connectDevice.
        activity.log.clear();
        // Emptied so that getNextStartedService returns the start made by connectDevice and not an
        // earlier one.
        shadowOf(app).clearStartedServices();
        activity.connectDevice(scale.device);
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Scale.idle(0);
    }

    @Test
    public void appConnectsGetsDataAndDisconnects() {
        assertEquals(List.of("onServiceBinded"), activity.log);
        assertTrue(activity.isDeviceConnected());
        assertEquals(Scale.ADDRESS, scale.gatt.getDevice().getAddress());
        shadowOf(scale.gatt).setRssi(-70);
        scale.connected();
        // A weight frame with unit 1 and the payload bytes 00 00 01 F4, which is 500. The activity
        // logs it as getFoodData 500 1.
        scale.send((byte) 0xAC, (byte) 4, (byte) 0x10, (byte) 1, (byte) 0, (byte) 0, (byte) 0x01, (byte) 0xF4);
        shadowOf(scale.gatt).getGattCallback().onServicesDiscovered(scale.gatt, 129);
        assertTrue(activity.binder.isConnected());
        activity.binder.disconnect();
        Scale.idle(0);
        // [-84, 4, -9, 0] is AC 04 F7 00 as signed bytes: the frame the manager writes once
        // notifications are on. It comes before the RSSI read and the weight.
        assertEquals(List.of("onServiceBinded", "onStateChanged 1", "onWriteSuccess [-84, 4, -9, 0]", "onReadRssi -70",
                "getFoodData 500 1", "onError Error on discovering services 129", "onStateChanged 0"), activity.log.subList(0, 7));
        assertFalse(activity.isDeviceConnected());
        assertTrue(shadowOf(scale.gatt).isClosed());
    }

    @Test
    public void turningOffDisconnectsAndOnDestroyReleasesBindingAndReceiver() {
        scale.connected();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        Scale.idle(0);
        assertEquals("onStateChanged 0", activity.log.get(activity.log.size() - 1));
        assertTrue(shadowOf(scale.gatt).isClosed());
        // As on Android, unbinding a connection that is already unbound throws.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        // With the throw switched on, destroy passes only if the activity does not unbind a
        // binding it has already given up. The broadcast after it checks that the receiver is
        // gone, because the log must not grow.
        controller.pause().stop().destroy();
        int heard = activity.log.size();
        app.sendBroadcast(new Intent("zalvotia.net.cn.BLE_DID"));
        Scale.idle(0);
        assertEquals(heard, activity.log.size());
    }

    @Test
    public void eachServiceCallbackReachesItsActivityHook() {
        PabulumService s = service.get();
        // Each call broadcasts, and once the looper runs the activity's receiver turns each one
        // into exactly one log entry, in the same order.
        s.getFoodWeight(new FoodData(-25, (byte) 2));
        s.getDeviceUnit((byte) 3);
        s.getUnits(new int[]{0, 1});
        s.getBleVersion("1.2");
        s.getBleDID(258);
        s.getTimeStatus(1);
        s.getCountdownStart(300);
        // Logged as getSynTime 36 2, because the cmdType byte 0x24 prints in decimal.
        s.getSynTime((byte) 0x24, 2);
        s.getErrCode(new int[]{5});
        s.getStopAlarm();
        s.getPenetrateData(new byte[]{9, 8});
        s.onWriteSuccess(new byte[]{7});
        s.onReadRssi(-40);
        s.onError("lost", 8);
        s.onDeviceConnected();
        Scale.idle(0);
        assertEquals(List.of("onServiceBinded", "getFoodData -25 2", "getUnit 3", "getUnits [0, 1]", "getBleVersion 1.2",
                "getBleDID 258", "getTimeStatus 1", "getCountdownStart 300", "getSynTime 36 2", "getErrCodes [5]",
                "getStopAlarm", "getPenetrateData [9, 8]", "onWriteSuccess [7]", "onReadRssi -40", "onError lost 8",
                "onStateChanged 1"), activity.log);
    }
}
