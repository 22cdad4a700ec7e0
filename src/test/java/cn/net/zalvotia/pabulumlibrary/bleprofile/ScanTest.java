/*
 * Checks the activity's scan path against Robolectric's Bluetooth adapter. It covers which
 * advertisements pass the filter and set the device type in PabulumBleConfig, and that an adapter
 * that is off leads to an enable request instead of a scan. It also checks that adapter state
 * broadcasts reach their hooks. Scan results are fed by calling the registered LeScanCallback
 * directly with hand-built records.
 */
package cn.net.zalvotia.pabulumlibrary.bleprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.net.zalvotia.pabulumlibrary.pabulum.PabulumService;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02");
    private ActivityController<ScaleActivity> controller;
    private ScaleActivity activity;

    @Before
    public void setUp() {
        // No service runs yet, so the activity's binding (flags 0) connects nothing.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PabulumService.class));
        controller = Robolectric.buildActivity(ScaleActivity.class).setup();
        activity = controller.get();
    }

    /** An advertisement: flags, the given AD structures, then the zero padding that the stack adds. */
    private static byte[] ad(int... structures) {
        // 3 flag bytes, then the structures, then 4 zero bytes. The first zero is a zero length,
        // which ends ScanRecord's walk, so the padding is never read as a structure.
        byte[] b = new byte[3 + structures.length + 4];
        b[0] = 2;
        b[1] = 1;
        b[2] = 6;
        for (int i = 0; i < structures.length; i++) b[3 + i] = (byte) structures[i];
        return b;
    }

    @Test
    public void scanPassesOnlyScalesAndTheirType() {
        adapter.setEnabled(true);
        activity.startScan();
        assertEquals(List.of("onStartScan"), activity.log);
        BluetoothAdapter.LeScanCallback scan = adapter.getSingleLeScanCallback();
        // This record passes: the 16-bit list holds FFB0 (B0 FF little-endian), and the
        // manufacturer data is AC followed by type 4, which becomes the device type.
        scan.onLeScan(device, -50, ad(3, 0x03, 0xB0, 0xFF, 3, 0xFF, 0xAC, 4));
        assertEquals("onLeScanCallback AA:BB:CC:DD:EE:02 -50", activity.log.get(1));
        assertEquals(4, PabulumBleConfig.getInstance().getDeviceType());
        // ffb0 among 128-bit UUIDs (little-endian), after a 32-bit list, type 5
        scan.onLeScan(device, -51, ad(5, 0x05, 1, 2, 3, 4, 17, 0x07, 0xFB, 0x34, 0x9B, 0x5F, 0x80, 0, 0, 0x80,
                0, 0x10, 0, 0, 0xB0, 0xFF, 0, 0, 3, 0xFF, 0xAC, 5));
        assertEquals("onLeScanCallback AA:BB:CC:DD:EE:02 -51", activity.log.get(2));
        // The device type is taken from each passing scan, so it follows the latest scale seen.
        assertEquals(5, PabulumBleConfig.getInstance().getDeviceType());
        // Each of these four differs from a passing record in one way: another UUID, a head of AD,
        // type 3, or manufacturer data of a single byte. None of them is logged.
        scan.onLeScan(device, -52, ad(3, 0x03, 0xB1, 0xFF, 3, 0xFF, 0xAC, 4));
        scan.onLeScan(device, -53, ad(3, 0x03, 0xB0, 0xFF, 3, 0xFF, 0xAD, 4));
        scan.onLeScan(device, -54, ad(3, 0x03, 0xB0, 0xFF, 3, 0xFF, 0xAC, 3));
        scan.onLeScan(device, -55, ad(3, 0x03, 0xB0, 0xFF, 2, 0xFF, 0xAC));
        assertEquals(3, activity.log.size());
        activity.stopScan();
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        activity.startScan();
        // Destroying the activity while it scans must also remove the scan callback.
        controller.pause().stop().destroy();
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        adapter.setEnabled(false);
        activity.startScan();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // The activity asks for the adapter with request code 2 and registers no scan callback.
        assertEquals(2, asked.requestCode);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void adapterStatesReachTheirHooksAndTurningOffStopsTheScan() {
        adapter.setEnabled(true);
        activity.startScan();
        for (int state : new int[]{BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_TURNING_OFF}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        // The broadcasts are delivered on the main looper, so the looper is run before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onStartScan", "bluetoothStateOn", "bluetoothStateOff", "bluetoothTurningOn",
                "bluetoothTurningOff"), activity.log);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }
}
