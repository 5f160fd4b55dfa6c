/*
 * Finds a nearby Bluetooth LE device whose advertised name matches, connects to it over GATT and
 * turns on notifications for one receive characteristic of one service. Incoming bytes, progress
 * status strings and a ready signal go to native code through a stored handle. startScan runs a
 * chain of checks: an activity, runtime permissions, location services on older Android, and an
 * enabled adapter. Each check may prompt the user within rate limits, and any failure goes to
 * scheduleRetry, which calls startScan again a second later while a scan is still requested and no
 * link is ready. A matching device stops the scan and leads to connect, service discovery,
 * notification setup and notifyReady. Entry points and most link callbacks move to the main looper
 * so the flags and the current bluetoothGatt change on one thread, and stop clears that state and
 * removes every task pending on mainHandler.
 */
package ai.peldaria.shenai_sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * One shared instance from getInstance drives the whole flow, and a nativeHandle of zero silences
 * every status, ready and receive call into native code.
 */
public class Bm1000CBridge {
    private static final int BLUETOOTH_PERMISSIONS_REQUEST_CODE = 3107;
    private static final long RETRY_DELAY_MS = 1000;
    /**
     * Has two uses: the minimum gap between system permission requests, and the wait after the
     * latest request before the settings dialog may appear.
     */
    private static final long PERMISSION_SETTINGS_PROMPT_DELAY_MS = 5000;
    /**
     * Minimum gap between two showings of the app-settings permission dialog.
     */
    private static final long PERMISSION_SETTINGS_PROMPT_RETRY_MS = 15000;
    private static final long ENABLE_REQUEST_RETRY_MS = 5000;
    private static final long LOCATION_ENABLE_REQUEST_RETRY_MS = 10000;
    private static final long SCAN_WATCHDOG_DELAY_MS = 3000;
    /**
     * Caps each kind of prompt (permission request, settings dialog, enable request, location
     * dialog) at two. Its counter resets on stop() and, for that kind, once the condition it asks
     * for is met.
     */
    private static final int MAX_INTERACTIVE_REQUESTS_PER_SCAN = 2;
    /**
     * Identifiers of the service and receive characteristic the connected device must expose; a
     * device lacking either is rejected for the rest of the current scan request.
     */
    private static final UUID UART_SERVICE_UUID = new UUID(5283658339333262053L, -8094763277730061227L);
    private static final UUID UART_RX_CHAR_UUID = new UUID(5283658335572020185L, -5016689175409945066L);
    /**
     * The standard Client Characteristic Configuration Descriptor; writing the enable-notification
     * value to it asks the peripheral to send notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static Bm1000CBridge sInstance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by setNativeHandle from whatever thread calls it, and read in
     * onCharacteristicChanged without switching threads; zero means there is no native receiver.
     */
    private volatile long nativeHandle = 0;
    /**
     * True from the first startScan until stop(); delayed retries, connects and discovery check it
     * when they run and do nothing once it is false.
     */
    private boolean scanRequested = false;
    /**
     * Keeps at most one delayed retry pending at a time.
     */
    private boolean retryScheduled = false;
    private boolean scanning = false;
    /**
     * True once notifications are set up; it makes startScan, scheduleRetry and the watchdog
     * return without acting.
     */
    private boolean ready = false;
    private int scanResultCount = 0;
    /**
     * Elapsed-realtime start of the current scan, zero when none; it also tells watchdog ticks
     * which scan they belong to.
     */
    private long scanStartedRealtimeMs = 0;
    private int scanWatchdogReportCount = 0;
    private long lastPermissionRequestRealtimeMs = 0;
    private long lastPermissionSettingsPromptRealtimeMs = 0;
    private long lastEnableRequestRealtimeMs = 0;
    private long lastLocationEnableRequestRealtimeMs = 0;
    private int bluetoothPermissionRequestCount = 0;
    private int permissionSettingsPromptCount = 0;
    private int bluetoothEnableRequestCount = 0;
    private int locationEnableRequestCount = 0;
    private boolean permissionSettingsPromptShowing = false;
    private boolean locationPromptShowing = false;
    /**
     * Addresses of devices that connected but lacked the service or characteristic; cleared when a
     * new request starts and on stop().
     */
    private final Set<String> rejectedDeviceAddresses = new HashSet<>();
    /**
     * The one current connection; callbacks for any other gatt object are treated as stale.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic rxCharacteristic;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = deviceName(result);
            // Counted before the name filter, so the watchdog reports "no scan results" only when
            // no advertisement at all has been heard.
            scanResultCount++;
            if (!isBm1000CCandidateName(name)) {
                return;
            }
            if (isRejected(device)) {
                return;
            }
            reportStatus("device found");
            stopScanning();
            connect(device);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results take the same path as single results, one by one.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the start time also ends any pending watchdog tick, because its saved start
            // no longer matches.
            scanning = false;
            scanStartedRealtimeMs = 0;
            reportStatus("scan failed " + errorCode);
            scheduleRetry();
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Link callbacks come on a binder thread; like the entry points, they move to the main
            // looper, so the bridge's state changes on one thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(() -> onConnectionStateChange(gatt, status, newState));
                return;
            }
            // Only a successful connect on the current gatt leads to discovery; a connect that
            // arrives after the gatt was replaced or reset is closed at once.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (isStaleGatt(gatt)) {
                    closeGatt(gatt);
                    return;
                }
                reportStatus("connected");
                // Give the link a moment to settle before discovering services.
                mainHandler.postDelayed(() -> {
                    // Checks again when the 400 ms delay ends, since in that time the link may
                    // have been replaced, stop() called, or readiness reached.
                    if (isStaleGatt(gatt) || !scanRequested || ready) {
                        return;
                    }
                    try {
                        reportStatus("discovering");
                        if (!gatt.discoverServices()) {
                            reportStatus("discover not started");
                            resetConnection(gatt);
                            scheduleRetry();
                        }
                    } catch (SecurityException e) {
                        reportStatus("discover permission denied");
                        resetConnection(gatt);
                        scheduleRetry();
                    }
                }, 400);
                return;
            }

            // Successful transitions other than connected and disconnected are ignored; any
            // failure status or a disconnect falls through to teardown.
            if (newState != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            // A disconnect from an old connection is only closed, so it cannot clear the current
            // link or start a retry.
            if (bluetoothGatt != gatt) {
                closeGatt(gatt);
                return;
            }

            reportStatus("disconnected");
            // Clearing ready before scheduleRetry is needed, because scheduleRetry returns without
            // acting while ready is true.
            ready = false;
            closeGatt(gatt);
            bluetoothGatt = null;
            rxCharacteristic = null;
            scheduleRetry();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(() -> onServicesDiscovered(gatt, status));
                return;
            }
            if (isStaleGatt(gatt)) {
                closeGatt(gatt);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportStatus("discover failed " + status);
                resetConnection(gatt);
                scheduleRetry();
                return;
            }

            BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
            if (service == null) {
                reportStatus("service missing");
                // Rejecting the address makes the next scan skip this device instead of
                // reconnecting to it in a loop; the list survives retries until stop() or a new
                // request.
                rejectDevice(gatt.getDevice());
                resetConnection(gatt);
                scheduleRetry();
                return;
            }

            rxCharacteristic = service.getCharacteristic(UART_RX_CHAR_UUID);
            if (rxCharacteristic == null) {
                reportStatus("rx missing");
                rejectDevice(gatt.getDevice());
                resetConnection(gatt);
                scheduleRetry();
                return;
            }

            try {
                // Enabling it locally only routes notifications to this callback; the descriptor
                // write below asks the peripheral to send them.
                if (!gatt.setCharacteristicNotification(rxCharacteristic, true)) {
                    reportStatus("notify failed");
                    resetConnection(gatt);
                    scheduleRetry();
                    return;
                }

                BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CCCD_UUID);
                // With no configuration descriptor, local enabling is taken as enough and the link
                // is declared ready.
                if (descriptor == null) {
                    notifyReady();
                    return;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // A true result only means the write was queued; readiness waits for
                // onDescriptorWrite.
                if (!gatt.writeDescriptor(descriptor)) {
                    reportStatus("descriptor not queued");
                    resetConnection(gatt);
                    scheduleRetry();
                }
            } catch (SecurityException e) {
                reportStatus("notify permission denied");
                resetConnection(gatt);
                scheduleRetry();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(() -> onDescriptorWrite(gatt, descriptor, status));
                return;
            }
            if (isStaleGatt(gatt)) {
                closeGatt(gatt);
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyReady();
                return;
            }
            reportStatus("descriptor failed " + status);
            resetConnection(gatt);
            scheduleRetry();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Runs on the callback thread without posting, so bytes go to native code in arrival
            // order; it drops data from old connections and from other characteristics.
            if (isStaleGatt(gatt) || !UART_RX_CHAR_UUID.equals(characteristic.getUuid())) return;

            byte[] value = characteristic.getValue();
            long handle = nativeHandle;
            if (handle != 0 && value != null) {
                nativeOnRx(handle, value);
            }
        }
    };

    private Bm1000CBridge() {
    }

    /**
     * Synchronized so that threads racing on the first call still share one instance.
     */
    public static synchronized Bm1000CBridge getInstance() {
        if (sInstance == null) {
            sInstance = new Bm1000CBridge();
        }
        return sInstance;
    }

    /**
     * Passing zero stops all later calls into native code.
     */
    public final void setNativeHandle(long handle) {
        nativeHandle = handle;
    }

    /**
     * Can be called many times: retries call it again, and each pass re-checks every condition in
     * order before it starts a scan.
     */
    public final void startScan() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::startScan);
            return;
        }
        // Only the first call of a request clears rejections and reports "starting"; retries
        // re-enter without resetting them.
        if (!scanRequested) {
            rejectedDeviceAddresses.clear();
            scanRequested = true;
            reportStatus("starting");
        }
        if (ready) {
            return;
        }

        Activity activity = ShenaiSdkAndroid.GetActivity();
        if (activity == null) {
            reportStatus("missing activity");
            scheduleRetry();
            return;
        }

        // Checks run in order: permissions, then location, then the adapter. A failed check may
        // prompt the user, and the retry polls again a second later until it passes.
        if (!ensureBluetoothPermissions(activity)) {
            scheduleRetry();
            return;
        }
        if (!ensureLocationReadyForBleScan(activity)) {
            scheduleRetry();
            return;
        }

        BluetoothAdapter adapter = getBluetoothAdapter(activity);
        if (!ensureBluetoothAdapterEnabled(activity, adapter)) {
            scheduleRetry();
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            reportStatus("scanner unavailable");
            scheduleRetry();
            return;
        }
        // Comes after the checks, so a retry during an active scan still re-verifies conditions
        // but never starts a second scan.
        if (scanning) {
            return;
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            // An empty filter list delivers every advertisement; name matching happens in
            // onScanResult, and the result counter sees all of them.
            scanner.startScan(new ArrayList<>(), settings, scanCallback);
            scanning = true;
            scanResultCount = 0;
            scanStartedRealtimeMs = SystemClock.elapsedRealtime();
            scanWatchdogReportCount = 0;
            reportStatus("scanning");
            scheduleScanWatchdog();
        } catch (SecurityException e) {
            reportStatus("scan permission denied");
            scheduleRetry();
        } catch (IllegalStateException e) {
            reportStatus("scan start failed");
            scheduleRetry();
        }
    }

    /**
     * Resets every counter and timestamp, so the next startScan gets a fresh allowance of user
     * prompts.
     */
    public final void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::stop);
            return;
        }
        scanRequested = false;
        retryScheduled = false;
        ready = false;
        reportStatus("stopped");
        lastPermissionRequestRealtimeMs = 0;
        lastPermissionSettingsPromptRealtimeMs = 0;
        lastEnableRequestRealtimeMs = 0;
        lastLocationEnableRequestRealtimeMs = 0;
        bluetoothPermissionRequestCount = 0;
        permissionSettingsPromptCount = 0;
        bluetoothEnableRequestCount = 0;
        locationEnableRequestCount = 0;
        permissionSettingsPromptShowing = false;
        locationPromptShowing = false;
        rejectedDeviceAddresses.clear();
        // Removes every pending retry, watchdog tick, delayed connect or discovery, and posted
        // callback, so none of them runs after the reset.
        mainHandler.removeCallbacksAndMessages(null);
        stopScanning();
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } catch (SecurityException ignored) {
            }
            bluetoothGatt = null;
        }
        rxCharacteristic = null;
    }

    /**
     * Collapses repeated failures into one pending retry: three failures within the same second
     * still lead to a single startScan one second later.
     */
    private void scheduleRetry() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::scheduleRetry);
            return;
        }
        // Also called from binder-thread paths; the post above makes this check and the flag
        // update run on the main thread.
        if (!scanRequested || retryScheduled || ready) {
            return;
        }
        retryScheduled = true;
        mainHandler.postDelayed(() -> {
            retryScheduled = false;
            if (scanRequested && !ready) {
                startScan();
            }
        }, RETRY_DELAY_MS);
    }

    /**
     * Without an activity, permissions, an enabled adapter or a scanner, the system scanner cannot
     * be called, so only the local flag is cleared.
     */
    private void stopScanning() {
        Activity activity = ShenaiSdkAndroid.GetActivity();
        if (activity == null || !hasBluetoothPermissions(activity)) {
            scanning = false;
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            scanning = false;
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            scanning = false;
            return;
        }
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException ignored) {
        } finally {
            scanning = false;
            scanStartedRealtimeMs = 0;
        }
    }

    private BluetoothAdapter getBluetoothAdapter(Activity activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Example with retries once per second: a request at time t, then "permissions needed" up to
     * t+4 s, a second request at t+5 s, and after that a settings dialog at t+10 s and one more no
     * sooner than t+25 s. After that it only reports.
     */
    private boolean ensureBluetoothPermissions(Activity activity) {
        List<String> missing = missingBluetoothPermissions(activity);
        if (missing.isEmpty()) {
            // Once everything is granted, the prompt allowance resets so a later revocation can
            // prompt again.
            lastPermissionRequestRealtimeMs = 0;
            lastPermissionSettingsPromptRealtimeMs = 0;
            bluetoothPermissionRequestCount = 0;
            permissionSettingsPromptCount = 0;
            permissionSettingsPromptShowing = false;
            return true;
        }
        long nowRealtimeMs = SystemClock.elapsedRealtime();
        if (bluetoothPermissionRequestCount < MAX_INTERACTIVE_REQUESTS_PER_SCAN
                && (lastPermissionRequestRealtimeMs == 0
                || nowRealtimeMs - lastPermissionRequestRealtimeMs >= PERMISSION_SETTINGS_PROMPT_DELAY_MS)) {
            bluetoothPermissionRequestCount++;
            lastPermissionRequestRealtimeMs = nowRealtimeMs;
            ActivityCompat.requestPermissions(
                    activity,
                    missing.toArray(new String[0]),
                    BLUETOOTH_PERMISSIONS_REQUEST_CODE);
            reportStatus("permissions requested");
        } else {
            reportStatus("permissions needed");
            maybeShowPermissionSettingsPrompt(activity, nowRealtimeMs);
        }
        return false;
    }

    private void maybeShowPermissionSettingsPrompt(Activity activity, long nowRealtimeMs) {
        // The settings dialog appears only after 5 s have passed since the latest system
        // permission request.
        if (nowRealtimeMs - lastPermissionRequestRealtimeMs < PERMISSION_SETTINGS_PROMPT_DELAY_MS) {
            return;
        }
        if (permissionSettingsPromptShowing
                || (lastPermissionSettingsPromptRealtimeMs != 0
                && nowRealtimeMs - lastPermissionSettingsPromptRealtimeMs < PERMISSION_SETTINGS_PROMPT_RETRY_MS)
                || permissionSettingsPromptCount >= MAX_INTERACTIVE_REQUESTS_PER_SCAN
                || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return;
        }
        lastPermissionSettingsPromptRealtimeMs = nowRealtimeMs;
        permissionSettingsPromptCount++;
        permissionSettingsPromptShowing = true;
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("Bluetooth permission required")
                    .setMessage("Grant Bluetooth permissions in app settings to connect BM1000C.")
                    .setPositiveButton("Open settings", (dialog, which) -> openAppSettings(activity))
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(dialog -> permissionSettingsPromptShowing = false)
                    .show();
        } catch (RuntimeException e) {
            permissionSettingsPromptShowing = false;
        }
    }

    private void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI opens this app's own details screen, where permissions are granted.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        if (!tryStartActivity(activity, intent)) {
            reportStatus("settings failed");
        }
    }

    /**
     * A null adapter means the device has no Bluetooth support through BluetoothManager, and it
     * only reports status with no prompt.
     */
    private boolean ensureBluetoothAdapterEnabled(Activity activity, BluetoothAdapter adapter) {
        if (adapter == null) {
            reportStatus("adapter unavailable");
            return false;
        }
        if (adapter.isEnabled()) {
            lastEnableRequestRealtimeMs = 0;
            bluetoothEnableRequestCount = 0;
            return true;
        }

        reportStatus("bt disabled");
        requestBluetoothEnable(activity);
        return false;
    }

    private boolean ensureLocationReadyForBleScan(Activity activity) {
        // From Android 12 (S) the location-services check is skipped and only the Bluetooth
        // permissions apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }

        if (isLocationEnabled(activity)) {
            lastLocationEnableRequestRealtimeMs = 0;
            locationEnableRequestCount = 0;
            return true;
        }

        reportStatus("location off");
        requestLocationEnable(activity);
        return false;
    }

    /**
     * Two limits apply: at least 5 s between requests and at most two per scan request; the system
     * dialog's answer is not read here, and the next retry sees it through isEnabled.
     */
    private void requestBluetoothEnable(Activity activity) {
        long nowRealtimeMs = SystemClock.elapsedRealtime();
        if (lastEnableRequestRealtimeMs != 0
                && nowRealtimeMs - lastEnableRequestRealtimeMs < ENABLE_REQUEST_RETRY_MS) {
            return;
        }
        if (bluetoothEnableRequestCount >= MAX_INTERACTIVE_REQUESTS_PER_SCAN) {
            return;
        }
        lastEnableRequestRealtimeMs = nowRealtimeMs;
        bluetoothEnableRequestCount++;
        try {
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            reportStatus("bt enable requested");
        } catch (ActivityNotFoundException | SecurityException e) {
            reportStatus("bt enable failed");
        }
    }

    private void requestLocationEnable(Activity activity) {
        long nowRealtimeMs = SystemClock.elapsedRealtime();
        if (lastLocationEnableRequestRealtimeMs != 0
                && nowRealtimeMs - lastLocationEnableRequestRealtimeMs < LOCATION_ENABLE_REQUEST_RETRY_MS) {
            return;
        }
        if (locationEnableRequestCount >= MAX_INTERACTIVE_REQUESTS_PER_SCAN) {
            return;
        }
        // Time, count and status are recorded before the dialog checks, so an attempt whose dialog
        // is skipped still uses one of the two allowed.
        lastLocationEnableRequestRealtimeMs = nowRealtimeMs;
        locationEnableRequestCount++;
        reportStatus("location requested");
        if (locationPromptShowing
                || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return;
        }
        locationPromptShowing = true;
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("Location required")
                    .setMessage("Android requires Location to be enabled before this app can find BM1000C over Bluetooth.")
                    .setPositiveButton("Open settings", (dialog, which) -> openLocationSettings(activity))
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(dialog -> locationPromptShowing = false)
                    .show();
        } catch (RuntimeException e) {
            // If the dialog cannot be shown, it opens the location settings screen directly
            // instead.
            locationPromptShowing = false;
            openLocationSettings(activity);
        }
    }

    private void openLocationSettings(Activity activity) {
        // Falls back to the general settings screen when the location screen cannot be opened.
        if (tryStartActivity(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))) {
            return;
        }
        if (tryStartActivity(activity, new Intent(Settings.ACTION_SETTINGS))) {
            return;
        }
        reportStatus("location request failed");
    }

    private boolean tryStartActivity(Activity activity, Intent intent) {
        try {
            // NEW_TASK lets the settings screen start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    private boolean hasBluetoothPermissions(Activity activity) {
        return missingBluetoothPermissions(activity).isEmpty();
    }

    /**
     * Android 12 and later need scan and connect permissions, and earlier versions need fine
     * location; an empty list means all are granted.
     */
    private List<String> missingBluetoothPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return missing;
    }

    private boolean isLocationEnabled(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // An unknown state, from a missing manager or a SecurityException, counts as enabled so it
        // never blocks scanning.
        if (manager == null) {
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return manager.isLocationEnabled();
            }
            // Before Android 9 there is no overall switch, so either the GPS or the network
            // provider being on counts as enabled.
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * Ticks every 3 s while the scan runs and nothing has been heard, reporting each empty period.
     * The fourth empty tick, at about 12 s, stops the scan and a retry starts a fresh one with
     * counters reset. Once any result arrives, the ticks keep rescheduling silently until the scan
     * ends.
     */
    private void scheduleScanWatchdog() {
        // A tick belongs to the scan that scheduled it; one left from an earlier scan ends there.
        final long scanStartedAtMs = scanStartedRealtimeMs;
        mainHandler.postDelayed(() -> {
            if (!scanRequested || !scanning || ready || scanStartedAtMs != scanStartedRealtimeMs) {
                return;
            }
            if (scanResultCount == 0) {
                scanWatchdogReportCount++;
                reportStatus("no scan results");
            }
            // Restart the scan after every fourth empty watchdog period.
            if (scanResultCount == 0
                    && scanWatchdogReportCount % 4 == 0) {
                stopScanning();
                scheduleRetry();
                return;
            }
            scheduleScanWatchdog();
        }, SCAN_WATCHDOG_DELAY_MS);
    }

    /**
     * Case-insensitive substring match: any name containing "bm" or "berry" is a candidate, and a
     * missing name never matches.
     */
    private boolean isBm1000CCandidateName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        return lower.contains("bm") || lower.contains("berry");
    }

    /**
     * The advertised name is preferred; the device's name is the fallback, and it may need the
     * connect permission.
     */
    private String deviceName(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record != null) {
            String recordName = record.getDeviceName();
            if (recordName != null && !recordName.isEmpty()) {
                return recordName;
            }
        }
        try {
            return result.getDevice().getName();
        } catch (SecurityException e) {
            reportStatus("name permission denied");
            return null;
        }
    }

    private String deviceAddress(BluetoothDevice device) {
        try {
            return device.getAddress();
        } catch (SecurityException e) {
            reportStatus("address permission denied");
            return null;
        }
    }

    /**
     * An address that cannot be read is never treated as rejected.
     */
    private boolean isRejected(BluetoothDevice device) {
        String address = deviceAddress(device);
        return address != null && rejectedDeviceAddresses.contains(address);
    }

    private void rejectDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        String address = deviceAddress(device);
        if (address != null) {
            rejectedDeviceAddresses.add(address);
        }
    }

    /**
     * The connect waits 300 ms after the scan stops and re-checks the request when it fires.
     * autoConnect false makes a direct attempt, and TRANSPORT_LE forces the LE transport.
     */
    private void connect(BluetoothDevice device) {
        Activity activity = ShenaiSdkAndroid.GetActivity();
        if (activity == null || !hasBluetoothPermissions(activity)) {
            reportStatus(activity == null ? "missing activity" : "waiting permissions");
            scheduleRetry();
            return;
        }
        mainHandler.postDelayed(() -> {
            if (!scanRequested || ready) {
                return;
            }
            try {
                reportStatus("connecting");
                // Assigning the new gatt makes it current; callbacks from any earlier gatt object
                // now fail isStaleGatt.
                bluetoothGatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (SecurityException e) {
                reportStatus("connect permission denied");
                scheduleRetry();
            }
        }, 300);
    }

    private boolean isStaleGatt(BluetoothGatt gatt) {
        return bluetoothGatt != gatt;
    }

    /**
     * Setting ready first ends retries and watchdog ticks before native code hears about
     * readiness.
     */
    private void notifyReady() {
        ready = true;
        reportStatus("ready");
        long handle = nativeHandle;
        if (handle != 0) {
            nativeOnReady(handle);
        }
    }

    private void closeGatt(BluetoothGatt gatt) {
        try {
            gatt.close();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Disconnects and closes the given gatt. It clears the current field only when that gatt is
     * current, so a newer connection is left alone, and clearing ready lets the following
     * scheduleRetry proceed.
     */
    private void resetConnection(BluetoothGatt gatt) {
        reportStatus("retrying");
        ready = false;
        rxCharacteristic = null;
        if (bluetoothGatt == gatt) {
            bluetoothGatt = null;
        }
        try {
            gatt.disconnect();
            gatt.close();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Status strings are dropped, not queued, while no native handle is set.
     */
    private void reportStatus(String status) {
        long handle = nativeHandle;
        if (handle != 0) {
            nativeOnStatus(handle, status);
        }
    }

    /**
     * Native entry points; each receives the handle set through setNativeHandle, and none is
     * called while it is zero.
     */
    private static native void nativeOnRx(long shenaiSdkHandle, byte[] data);

    private static native void nativeOnStatus(long shenaiSdkHandle, String status);

    private static native void nativeOnReady(long shenaiSdkHandle);
}
