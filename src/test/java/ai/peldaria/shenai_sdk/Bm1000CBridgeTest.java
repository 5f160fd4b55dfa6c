/*
 * Drives the BM1000C Bluetooth bridge through Robolectric's scanner and GATT shadows, reading its
 * progress from standard error, where each status and engine call appears as a line. setUp grants
 * both Bluetooth permissions, turns the adapter on and gives the bridge handle 7; a test changes
 * one of these to reach a branch. Helpers deliver scan results to every registered callback,
 * advance the main looper's clock past the bridge's delays and count reported lines. tearDown
 * stops the shared bridge and clears its handle so the next test starts idle.
 */
package ai.peldaria.shenai_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.UUID;

/** The BM1000C bridge, started and stopped as the engine does, on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class Bm1000CBridgeTest {
    /**
     * Read from the bridge's private fields, so the services built here carry exactly the UUIDs
     * the bridge looks for.
     */
    private static final UUID UART_SERVICE = ReflectionHelpers.getStaticField(Bm1000CBridge.class, "UART_SERVICE_UUID");
    private static final UUID UART_RX = ReflectionHelpers.getStaticField(Bm1000CBridge.class, "UART_RX_CHAR_UUID");
    /**
     * The standard Bluetooth client characteristic configuration descriptor, which the bridge
     * writes to turn on RX notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private Activity activity;
    private BluetoothAdapter adapter;
    private Bm1000CBridge bridge;

    @Before
    public void setUp() {
        System.setErr(new PrintStream(engine, true));
        new ShenAIAndroidSDK();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShenaiSdkAndroid.getSdkInstance().attachToActivity(activity);
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        bridge = Bm1000CBridge.getInstance();
        bridge.setNativeHandle(7);
    }

    @After
    public void tearDown() {
        bridge.stop();
        bridge.setNativeHandle(0);
        System.setErr(stderr);
    }

    private int reports(String line) {
        // Counts matches by splitting the output. Limit -1 keeps trailing empty strings, so a
        // match at the very end still counts. For example, "a X b X" splits into "a ", " b " and
        // "", which is three parts and two matches; the default limit would drop the last part and
        // give one. The line is used as a regular expression, and the lines passed here contain no
        // metacharacters, so they match literally.
        return engine.toString().split(line, -1).length - 1;
    }

    private static void idle(long ms) {
        // Advances the main looper's virtual clock and runs whatever falls due, so the bridge's
        // posted delays and retries fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device) {
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            // Each active scan callback receives the result, with RSSI -60 and no scan record.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0L));
        }
    }

    /** Finds the device, waits out the connect delay, and connects its link. */
    private BluetoothGatt connect(BluetoothDevice device) {
        found(device);
        idle(300);
        // Takes the newest GATT, because a device connected again after a new scan request still
        // holds its earlier links.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private static BluetoothGattService uartService(BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    @Test
    public void scanConnectsToTheMonitorAndPassesItsNotificationsOn() {
        bridge.startScan();
        // Scanning starts at once, in low-latency mode.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanner().getActiveScans().get(0).scanSettings().getScanMode());

        BluetoothDevice monitor = device("00:11:22:33:44:55", "BM1000C");
        found(monitor);
        // Finding the monitor stops the scan before any link is made.
        assertTrue(scanner().getActiveScans().isEmpty());
        idle(299);
        // The connect waits 300 ms: there is no GATT at 299 ms and one at 300 ms.
        assertTrue(shadowOf(monitor).getBluetoothGatts().isEmpty());
        idle(1);
        BluetoothGatt gatt = shadowOf(monitor).getBluetoothGatts().get(0);

        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UART_RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE);
        rx.addDescriptor(cccd);
        shadowOf(gatt).addDiscoverableService(uartService(rx));
        // Lets the shadow accept the bridge's request to enable notifications on rx.
        shadowOf(gatt).allowCharacteristicNotification(rx);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(399);
        // Service discovery runs 400 ms after the connected callback: nothing has happened at 399
        // ms, and the device is ready at 400 ms.
        assertEquals(0, reports("status=discovering"));
        idle(1);
        assertEquals(1, reports("nativeOnReady handle=7"));
        // Getting ready also wrote the enable-notification value into rx's descriptor.
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());

        rx.setValue(new byte[]{1, 2, 3});
        callback.onCharacteristicChanged(gatt, rx);
        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        other.setValue(new byte[]{9});
        callback.onCharacteristicChanged(gatt, other);
        // Only RX changes reach the engine, reported by their byte count. The one-byte change on
        // an unknown characteristic is dropped.
        assertEquals(1, reports("nativeOnRx handle=7 bytes=3"));
        assertEquals(0, reports("nativeOnRx handle=7 bytes=1"));

        bridge.stop();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(ReflectionHelpers.getField(bridge, "bluetoothGatt"));
        // stop closes the link and clears both the GATT reference and the scan-request flag,
        // leaving nothing for a later callback to act on.
        assertFalse(ReflectionHelpers.<Boolean>getField(bridge, "scanRequested"));
    }

    @Test
    public void permissionsAreAskedTwiceFiveSecondsApartThenInSettings() {
        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH);
        bridge.startScan();
        // The first request goes out at start and the second only 5 s later, so the count is still
        // 1 at 4 s.
        idle(4000);
        assertEquals(1, reports("status=permissions requested"));
        idle(1000);
        assertEquals(2, reports("status=permissions requested"));
        // No dialog appears right after the second request. By 10 s later a dialog is showing, and
        // no third request has been made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(10000);
        assertEquals(2, reports("status=permissions requested"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adapterThatIsOffIsAskedToTurnOnTwiceFiveSecondsApart() {
        shadowOf(adapter).setEnabled(false);
        bridge.startScan();
        // With the adapter off, startScan first launches the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        idle(4000);
        assertEquals(1, reports("status=bt enable requested"));
        idle(1000);
        assertEquals(2, reports("status=bt enable requested"));
        // Same two-try pattern as for permissions: one request at start, one at 5 s, then none by
        // 15 s.
        idle(10000);
        assertEquals(2, reports("status=bt enable requested"));
    }

    @Test
    public void devicesWithoutUartServiceOrRxAreSkippedUntilANewScanRequest() {
        bridge.startScan();
        BluetoothDevice noService = device("00:00:00:00:00:01", "BM1000C");
        BluetoothGatt noServiceGatt = connect(noService);
        // The device offers a battery service but no UART service, so discovery 400 ms after
        // connecting reports "service missing".
        shadowOf(noServiceGatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        idle(400);
        assertEquals(1, reports("status=service missing"));

        // A second later the bridge is scanning again; otherwise connect below would find no GATT
        // on the new device.
        idle(1000);
        BluetoothDevice noRx = device("00:00:00:00:00:02", "BerryMed");
        BluetoothGatt noRxGatt = connect(noRx);
        // The UART service has no characteristics, so discovery reports "rx missing".
        shadowOf(noRxGatt).addDiscoverableService(uartService());
        idle(400);
        assertEquals(1, reports("status=rx missing"));

        idle(1000);
        found(noService);
        found(noRx);
        idle(300);
        // Both failed devices are passed over when found again: each still has one GATT after the
        // connect delay.
        assertEquals(1, shadowOf(noService).getBluetoothGatts().size());
        assertEquals(1, shadowOf(noRx).getBluetoothGatts().size());

        bridge.stop();
        // A new scan request forgets the skipped devices, so the first one gets a second GATT.
        bridge.startScan();
        found(noService);
        idle(300);
        assertEquals(2, shadowOf(noService).getBluetoothGatts().size());
    }

    @Test
    public void onlyNamesLikeTheMonitorsAreTried() {
        bridge.startScan();
        // A device with no name and one named "Heart Monitor" are ignored, while "blood berry" is
        // tried, as "BM1000C" and "BerryMed" are elsewhere.
        found(device("00:00:00:00:00:03", null));
        found(device("00:00:00:00:00:04", "Heart Monitor"));
        assertEquals(0, reports("status=device found"));
        found(device("00:00:00:00:00:05", "blood berry"));
        assertEquals(1, reports("status=device found"));
    }

    @Test
    public void currentLinkLostGoesBackToScanningWhileAStaleOneOnlyCloses() {
        bridge.startScan();
        BluetoothGatt gatt = connect(device("00:11:22:33:44:55", "BM1000C"));
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();

        BluetoothGatt stale = ShadowBluetoothGatt.newInstance(device("00:11:22:33:44:66", "BM1000C"));
        // A disconnect from a link that is not the bridge's current one only closes that link,
        // with no status and no rescan.
        callback.onConnectionStateChange(stale, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(stale).isClosed());
        assertEquals(0, reports("status=disconnected"));

        // When the current link fails, "disconnected" is reported and the link is closed. One
        // second later a second "scanning" appears, the first having come from startScan.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, reports("status=disconnected"));
        assertTrue(shadowOf(gatt).isClosed());
        idle(1000);
        assertEquals(2, reports("status=scanning"));
    }

    @Test
    public void watchdogRestartsAScanAfterFourEmptyPeriods() {
        bridge.startScan();
        idle(9000);
        // There are three "no scan results" reports by 9 s with only the first scan started. The
        // fourth comes by 12 s, and a second "scanning" only by 13 s.
        assertEquals(3, reports("status=no scan results"));
        assertEquals(1, reports("status=scanning"));
        idle(3000);
        assertEquals(4, reports("status=no scan results"));
        idle(1000);
        assertEquals(2, reports("status=scanning"));
    }
}
