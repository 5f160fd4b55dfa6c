/*
 * Connects native code to the Android camera2 API and to the Android Keystore. A single instance
 * keeps the host activity and a Surface from native code, opens the requested camera facing on a
 * private camera thread, and streams a repeating record-template request into that Surface. Each
 * completed frame refreshes the exposure fields that native code reads back. Errors, recovery and
 * the chosen facing go back through native callbacks. Lifecycle state is guarded by
 * cameraLifecycleLock and stamped with counters, so callbacks from a camera that was closed or
 * replaced are ignored. ProvideSurfaceForCamera and attachToActivity must come before SetupCamera,
 * or a retry chain waits for them.
 */
package ai.peldaria.shenai_sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Range;
import android.util.Rational;
import android.util.SizeF;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getSdkInstance. Most static entry points below read SDK_INSTANCE
 * directly, so getSdkInstance must already have run before native code calls them.
 */
public class ShenaiSdkAndroid {
    /**
     * Declaration order is significant. Each level check compares ordinals with "configured <=
     * message level", so a message is emitted when the configured level is at or below its own.
     * With DEBUG, the default, every level passes.
     */
    public enum ShenaiLoggingLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    /**
     * Alias of the AES key in the Android Keystore. If it changes, getOrCreateLicenseStorageKey
     * generates a new key, and every blob protected under the old alias can no longer be
     * decrypted.
     */
    private static final String LICENSE_STORAGE_KEY_ALIAS = "shenai_license_storage_v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String LICENSE_STORAGE_CIPHER = "AES/GCM/NoPadding";
    /**
     * GCM tag length in bits. The 16-byte tag is appended to the ciphertext and counts toward the
     * minimum blob length that UnprotectLicenseStorageBlob accepts.
     */
    private static final int LICENSE_STORAGE_TAG_BITS = 128;
    /**
     * Both the protect and unprotect paths reject any IV whose length is not exactly this value.
     */
    private static final int LICENSE_STORAGE_IV_BYTES = 12;
    /**
     * Written as the first blob byte and also fed to GCM as additional authenticated data. A blob
     * whose version byte was altered therefore fails authentication, and it is not just
     * mislabelled.
     */
    private static final byte LICENSE_STORAGE_FORMAT_VERSION = 1;
    /**
     * Serializes the look-up-then-generate sequence in getOrCreateLicenseStorageKey. Without it,
     * concurrent first calls could each generate a key under the same alias.
     */
    private static final Object LICENSE_STORAGE_KEY_LOCK = new Object();

    /**
     * Codes passed to nativeOnCameraError. The numbers are what native code receives, so
     * renumbering them changes how native code interprets every reported error.
     */
    private static final int CAMERA_ERROR_UNKNOWN = 0;
    private static final int CAMERA_ERROR_UNSUPPORTED_MODE = 1;
    private static final int CAMERA_ERROR_NO_CAMERA_DEVICE = 2;
    private static final int CAMERA_ERROR_PERMISSION_NOT_GRANTED = 3;
    private static final int CAMERA_ERROR_INVALID_DEVICE_ID = 4;
    private static final int CAMERA_ERROR_DEVICE_UNAVAILABLE = 5;

    /**
     * Lazily created by getSdkInstance. It is never reset, so the same instance, with its camera
     * state, lasts for the life of the process.
     */
    private static ShenaiSdkAndroid SDK_INSTANCE = null;

    /**
     * Set by SetLoggingLevel. It is static, so it applies to every instance and every thread.
     */
    private static ShenaiLoggingLevel loggingLevel = ShenaiLoggingLevel.DEBUG;

    public static ShenaiSdkAndroid getSdkInstance() {
        if (SDK_INSTANCE == null) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
            }
            SDK_INSTANCE = new ShenaiSdkAndroid();
        }
        return SDK_INSTANCE;
    }

    private ShenaiSdkAndroid() {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
        }
    }

    /**
     * Supplies the context for permission checks, the camera service, file directories, clipboard,
     * intents and UI-thread posts. Replaced by attachToActivity. Read under cameraLifecycleLock in
     * the lifecycle paths.
     */
    private Activity mainActivity;
    private boolean sdk_lib_loaded = false;

    /**
     * Native callbacks. An error is raised with one of the CAMERA_ERROR codes and cleared once a
     * capture session starts streaming. The facing callback reports the facing actually opened,
     * which can differ from the one requested.
     */
    private static native void nativeOnCameraError(int errorCode);
    private static native void nativeOnCameraErrorCleared();
    private static native void nativeOnCameraFacingSelected(boolean isFrontFacing);

    /**
     * Delay between retry attempts. Together with MAX_RETRY_COUNT, this gives a counted retry
     * chain about 30 seconds before it gives up.
     */
    private static final long RETRY_INTERVAL_MS = 1000;
    /**
     * Minimum gap between repeated permission requests or settings prompts when permission
     * auto-retry is enabled.
     */
    private static final long CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS = 5000;
    private static final int MAX_RETRY_COUNT = 30;
    /**
     * Request code passed to ActivityCompat.requestPermissions for the camera permission.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 108;
    private static final String CAMERA_DEBUG_FLAG = "MXDBG_CAMERA";
    /**
     * Boolean application meta-data key. When true, a missing camera permission is re-requested
     * periodically instead of ending the retry chain.
     */
    private static final String CAMERA_PERMISSION_AUTO_RETRY_META_DATA =
            "ai.peldaria.shenai_sdk.CAMERA_PERMISSION_AUTO_RETRY";
    /**
     * Sentinel for lastReportedCameraErrorCode, meaning no error has been reported since the last
     * retry start or clear.
     */
    private static final int NO_REPORTED_CAMERA_ERROR = -1;

    private static void logCameraDebug(String tag, String message) {
    }

    // ========= CAMERA SETUP VARIABLES START =========
    private CameraDevice cameraDevice;
    /**
     * The builder whose settings every later repeating request is built from. lockCamera,
     * setFacePosition and changeCameraParameters mutate it under the lock, then resend it.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    private CameraCaptureSession cameraCaptureSession;
    private CameraCaptureSession.CaptureCallback captureCallback;
    private CameraManager cameraManager;
    /**
     * Guards the device, session, builder, tokens, retry and permission state, and keep-screen-on
     * ownership. Native callbacks and platform calls that may block are mostly made after the lock
     * is released.
     */
    private final Object cameraLifecycleLock = new Object();

    /**
     * Horizontal field of view in degrees, computed in initializeCamera. It stays 0 until the
     * first camera has been examined.
     */
    private double fov = 0.;
    /**
     * Sensor active array copied at initialization. setFacePosition maps fractional face
     * coordinates onto it.
     */
    private Rect activeArraySize;
    /**
     * Autofocus mode chosen by getPreferredAfMode. Restored by unlocking, and applied when a
     * session is configured.
     */
    private int afMode;
    /**
     * Sensor orientation in degrees, returned to native code by GetRotation.
     */
    private long rotation = 0;

    /**
     * Values from the most recent completed capture, written on the camera thread by
     * captureCallback and reset when a camera is initialized. Zero means not known yet, and
     * getExposureParametersJson reports zero as null.
     */
    private int currentSensitivity = 0;
    private long currentExposureTime = 0;
    private long currentFrameDuration = 0;
    private boolean currentAeLock = false;
    private boolean currentAwbLock = false;
    private int currentAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
    private int currentAeState = CameraMetadata.CONTROL_AE_STATE_INACTIVE;
    private float currentLensAperture = 0f;
    private int currentAeExposureCompensation = 0;
    private long currentSensorTimestamp = 0;
    /**
     * Static ranges and steps read from the camera characteristics at initialization.
     * changeCameraParameters validates manual values against the sensitivity and exposure ranges.
     */
    private Range<Integer> sensitivityRange;
    private Range<Long> exposureTimeRange;
    private Range<Integer> aeCompensationRange;
    private Rational aeCompensationStep;
    private float minAvailableAperture = 0f;
    private float maxAvailableAperture = 0f;
    private long minFrameDuration = 0;
    private long maxFrameDuration = 0;

    /**
     * Colour-correction gains and transform from the latest frame that carried both, joined by a
     * space. It stays null until such a frame arrives.
     */
    private String colorCorrection = null;

    /**
     * The handler thread is created once and kept alive across deinitialization. The handler is
     * recreated for each open and set to null on teardown.
     */
    private HandlerThread cameraThread;
    private Handler cameraThreadHandler;
    private Surface cameraSurface;
    /**
     * Opened by captureCallback only while the latest frame reports both AE and AWB converged (for
     * the first) or both locked (for the second). New instances are created for every camera open.
     */
    private ConditionVariable cameraParametersConvergedCV;
    private ConditionVariable cameraParametersLockedCV;

    public enum CameraMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Switched to MANUAL by changeCameraParameters and back to AUTOMATIC by lockCamera, whether it
     * locks or unlocks.
     */
    private CameraMode cameraMode = CameraMode.AUTOMATIC;

    /**
     * Mirrors the camera2 REQUEST_AVAILABLE_CAPABILITIES values. The constant names are what
     * getCameraCapabilities returns to native code.
     */
    public enum CameraCapabilities {
        BACKWARD_COMPATIBLE,
        MANUAL_SENSOR,
        MANUAL_POST_PROCESSING,
        RAW,
        PRIVATE_REPROCESSING,
        READ_SENSOR_SETTINGS,
        BURST_CAPTURE,
        YUV_REPROCESSING,
        DEPTH_OUTPUT,
        CONSTRAINED_HIGH_SPEED_VIDEO,
        MOTION_TRACKING,
        LOGICAL_MULTI_CAMERA,
        MONOCHROME,
        SECURE_IMAGE_DATA,
        SYSTEM_CAMERA,
        OFFLINE_PROCESSING
    }

    /**
     * Mirrors INFO_SUPPORTED_HARDWARE_LEVEL. UNKNOWN stands for any value not listed here.
     */
    public enum HardwareLevel {
        LIMITED,
        FULL,
        LEGACY,
        LEVEL_3,
        EXTERNAL,
        UNKNOWN,
    }

    private Set<CameraCapabilities> cameraCapabilities;
    private HardwareLevel cameraHardwareLevel;
    /**
     * True only while deinitializeCamera is tearing down. It is volatile because camera callbacks
     * and the watchdog read it without taking the lock.
     */
    private volatile boolean cameraClosing = false;
    /**
     * Source of setup-request tokens. activeCameraRequestToken marks the current request, and
     * request-level errors carrying any other token are dropped.
     */
    private final AtomicInteger cameraRequestToken = new AtomicInteger(0);
    /**
     * One counter feeds both device-open tokens and capture-session tokens. Any later open,
     * session or teardown therefore makes earlier tokens of both kinds stale.
     */
    private final AtomicInteger cameraSessionToken = new AtomicInteger(0);
    private int activeCameraRequestToken = 0;
    private int activeCameraDeviceToken = 0;
    /**
     * Installed by deinitializeCamera when it closes a device. It is counted down only by a device
     * callback carrying the same token, which lets teardown wait for the close to finish.
     */
    private CountDownLatch pendingCameraCloseLatch;
    private int pendingCameraCloseToken = 0;
    /**
     * cameraKeepScreenOn is the desired state. ownsKeepScreenOnFlag is true only when this class
     * itself added FLAG_KEEP_SCREEN_ON, so a flag the app set is never cleared here. The
     * generation lets stale UI-thread posts be dropped.
     */
    private boolean cameraKeepScreenOn = false;
    private boolean ownsKeepScreenOnFlag = false;
    private Activity keepScreenOnFlagActivity;
    private long keepScreenOnRequestGeneration = 0;

    /**
     * Releases the teardown wait only if the pending latch belongs to closeToken. The latch is
     * detached under the lock and counted down outside it, so a second callback for the same
     * device finds no latch and does nothing.
     */
    private void signalPendingCameraClose(int closeToken, String releasePath) {
        CountDownLatch closeLatch;
        synchronized (cameraLifecycleLock) {
            closeLatch = pendingCameraCloseLatch;
            if (closeLatch == null || pendingCameraCloseToken != closeToken) {
                return;
            }
            pendingCameraCloseLatch = null;
            pendingCameraCloseToken = 0;
        }
        closeLatch.countDown();
    }

    /**
     * Builds the JSON snapshot native code reads: current values, capability ranges, lock flags
     * and AE mode and state. Exposure compensation is converted from index units to EV using the
     * step. Example: step 1/3, index 2, range -6..6 gives 0.667, -2.0 and 2.0. Without a step, the
     * raw index and range are reported. Non-positive current values become null.
     */
    private String getExposureParametersJson() {
        try {
            JSONObject result = new JSONObject();
            Integer currentSensitivityValue = currentSensitivity > 0 ? currentSensitivity : null;
            Long currentExposureTimeValue = currentExposureTime > 0 ? currentExposureTime : null;
            Long currentFrameDurationValue = currentFrameDuration > 0 ? currentFrameDuration : null;
            Long minFrameDurationValue = minFrameDuration > 0 ? minFrameDuration : null;
            Long maxFrameDurationValue = maxFrameDuration > 0 ? maxFrameDuration : null;
            Float currentLensApertureValue = currentLensAperture > 0 ? currentLensAperture : null;
            Float minApertureValue = minAvailableAperture > 0 ? minAvailableAperture : null;
            Float maxApertureValue = maxAvailableAperture > 0 ? maxAvailableAperture : null;
            Double exposureStep = aeCompensationStep != null ? aeCompensationStep.doubleValue() : null;
            // Unlike the other values, this one is never null: it falls back to the raw index,
            // which is 0 after a reset.
            Double exposureCompensation = exposureStep != null
                    ? currentAeExposureCompensation * exposureStep
                    : currentAeExposureCompensation;
            Double exposureCompensationMin = null;
            Double exposureCompensationMax = null;
            if (aeCompensationRange != null) {
                if (exposureStep != null) {
                    exposureCompensationMin = aeCompensationRange.getLower() * exposureStep;
                    exposureCompensationMax = aeCompensationRange.getUpper() * exposureStep;
                } else {
                    exposureCompensationMin = (double) aeCompensationRange.getLower();
                    exposureCompensationMax = (double) aeCompensationRange.getUpper();
                }
            }

            putOptional(result, "iso", currentSensitivityValue != null ? Double.valueOf(currentSensitivityValue) : null);
            putOptional(result, "iso_min", sensitivityRange != null ? Double.valueOf(sensitivityRange.getLower()) : null);
            putOptional(result, "iso_max", sensitivityRange != null ? Double.valueOf(sensitivityRange.getUpper()) : null);
            putOptional(result, "exposure_time_ns", currentExposureTimeValue);
            putOptional(result, "exposure_time_min_ns", exposureTimeRange != null ? exposureTimeRange.getLower() : null);
            putOptional(result, "exposure_time_max_ns", exposureTimeRange != null ? exposureTimeRange.getUpper() : null);
            putOptional(result, "frame_duration_ns", currentFrameDurationValue);
            putOptional(result, "frame_duration_min_ns", minFrameDurationValue);
            putOptional(result, "frame_duration_max_ns", maxFrameDurationValue);
            putOptional(result, "aperture", currentLensApertureValue != null ? Double.valueOf(currentLensApertureValue) : null);
            putOptional(result, "aperture_min", minApertureValue != null ? Double.valueOf(minApertureValue) : null);
            putOptional(result, "aperture_max", maxApertureValue != null ? Double.valueOf(maxApertureValue) : null);
            result.put("exposure_compensation", exposureCompensation);
            putOptional(result, "exposure_compensation_min", exposureCompensationMin);
            putOptional(result, "exposure_compensation_max", exposureCompensationMax);
            putOptional(result, "exposure_compensation_step", exposureStep);
            result.put("ae_locked", currentAeLock);
            result.put("awb_locked", currentAwbLock);
            result.put("exposure_mode", aeModeToString(currentAeMode));
            result.put("exposure_state", aeStateToString(currentAeState));
            return result.toString();
        } catch (JSONException e) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            }
            // Any JSON failure yields an empty object, so callers always receive parseable text.
            return "{}";
        }
    }

    /**
     * Writes JSONObject.NULL instead of skipping the key, so every field name is always present
     * and unknown values read as null.
     */
    private static void putOptional(JSONObject result, String name, Object value) throws JSONException {
        if (value == null) {
            result.put(name, JSONObject.NULL);
        } else {
            result.put(name, value);
        }
    }

    /**
     * Maps a camera2 AE mode to the lower-case string used in the JSON. Unlisted values become
     * "unknown".
     */
    private static String aeModeToString(int mode) {
        switch (mode) {
            case CameraMetadata.CONTROL_AE_MODE_OFF:
                return "off";
            case CameraMetadata.CONTROL_AE_MODE_ON:
                return "on";
            case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
                return "on_auto_flash";
            case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                return "on_always_flash";
            case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                return "on_auto_flash_redeye";
            case CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH:
                return "on_external_flash";
            default:
                return "unknown";
        }
    }

    /**
     * Maps a camera2 AE state to its JSON string. Unlisted values become "unknown".
     */
    private static String aeStateToString(int state) {
        switch (state) {
            case CaptureResult.CONTROL_AE_STATE_INACTIVE:
                return "inactive";
            case CaptureResult.CONTROL_AE_STATE_SEARCHING:
                return "searching";
            case CaptureResult.CONTROL_AE_STATE_CONVERGED:
                return "converged";
            case CaptureResult.CONTROL_AE_STATE_LOCKED:
                return "locked";
            case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:
                return "flash_required";
            case CaptureResult.CONTROL_AE_STATE_PRECAPTURE:
                return "precapture";
            default:
                return "unknown";
        }
    }

    /**
     * Records the wish and a new generation under the lock, then applies it on the UI thread. The
     * post does nothing if a newer call or another activity took over. Example: a call with true
     * (generation 5) followed by false (generation 6) before the UI thread runs. The first post
     * sees 6, not 5, and returns, and only the false request is applied.
     */
    private void setKeepScreenOnForCamera(boolean keepScreenOn) {
        final Activity targetActivity;
        final long generation;
        synchronized (cameraLifecycleLock) {
            cameraKeepScreenOn = keepScreenOn;
            keepScreenOnRequestGeneration += 1;
            generation = keepScreenOnRequestGeneration;
            targetActivity = mainActivity;
        }
        if (targetActivity == null) {
            return;
        }
        targetActivity.runOnUiThread(() -> {
            synchronized (cameraLifecycleLock) {
                if (generation != keepScreenOnRequestGeneration || targetActivity != mainActivity) {
                    return;
                }
                if (cameraKeepScreenOn) {
                    // This class already holds the flag on this activity, so there is nothing to
                    // change.
                    if (ownsKeepScreenOnFlag && keepScreenOnFlagActivity == targetActivity) {
                        return;
                    }

                    // The flag was added to a previous activity. It is released there before the
                    // new activity is handled, so no stale window keeps the screen on.
                    if (ownsKeepScreenOnFlag) {
                        keepScreenOnFlagActivity.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        ownsKeepScreenOnFlag = false;
                        keepScreenOnFlagActivity = null;
                    }

                    // The flag is added and claimed only when it is absent. If the app set it
                    // already, ownership stays false and a later false request leaves it alone.
                    if ((targetActivity.getWindow().getAttributes().flags
                            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                        targetActivity.getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        ownsKeepScreenOnFlag = true;
                        keepScreenOnFlagActivity = targetActivity;
                    }
                } else if (ownsKeepScreenOnFlag) {
                    keepScreenOnFlagActivity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ownsKeepScreenOnFlag = false;
                    keepScreenOnFlagActivity = null;
                }
            }
        });
    }

    /**
     * Returns the auto-retry meta-data flag. A missing bundle, a missing key or a failed package
     * lookup all yield false.
     */
    private boolean readCameraPermissionAutoRetryMetaData(Activity activity) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            Bundle metaData = applicationInfo.metaData;
            return metaData != null && metaData.getBoolean(CAMERA_PERMISSION_AUTO_RETRY_META_DATA, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Rebuilds the capability set from scratch for the camera being opened, so capabilities of a
     * previously opened camera do not linger. Values not listed are skipped.
     */
    private void acquireCameraCapabilities(CameraCharacteristics characteristics) {
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

        cameraCapabilities = EnumSet.noneOf(CameraCapabilities.class);

        for (int cap : capabilities) {
            switch (cap) {
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE:
                    cameraCapabilities.add(CameraCapabilities.BACKWARD_COMPATIBLE);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR:
                    cameraCapabilities.add(CameraCapabilities.MANUAL_SENSOR);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING:
                    cameraCapabilities.add(CameraCapabilities.MANUAL_POST_PROCESSING);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW:
                    cameraCapabilities.add(CameraCapabilities.RAW);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING:
                    cameraCapabilities.add(CameraCapabilities.PRIVATE_REPROCESSING);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS:
                    cameraCapabilities.add(CameraCapabilities.READ_SENSOR_SETTINGS);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE:
                    cameraCapabilities.add(CameraCapabilities.BURST_CAPTURE);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING:
                    cameraCapabilities.add(CameraCapabilities.YUV_REPROCESSING);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT:
                    cameraCapabilities.add(CameraCapabilities.DEPTH_OUTPUT);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO:
                    cameraCapabilities.add(CameraCapabilities.CONSTRAINED_HIGH_SPEED_VIDEO);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MOTION_TRACKING:
                    cameraCapabilities.add(CameraCapabilities.MOTION_TRACKING);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA:
                    cameraCapabilities.add(CameraCapabilities.LOGICAL_MULTI_CAMERA);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME:
                    cameraCapabilities.add(CameraCapabilities.MONOCHROME);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_SECURE_IMAGE_DATA:
                    cameraCapabilities.add(CameraCapabilities.SECURE_IMAGE_DATA);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_SYSTEM_CAMERA:
                    cameraCapabilities.add(CameraCapabilities.SYSTEM_CAMERA);
                    break;
                case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_OFFLINE_PROCESSING:
                    cameraCapabilities.add(CameraCapabilities.OFFLINE_PROCESSING);
                    break;
                default:
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                    }
                    break;
            }
        }
    }

    /**
     * Translates the hardware-level value. Any unlisted value is stored as UNKNOWN, so
     * getCameraHardwareLevel always has a name once a camera has been examined.
     */
    private void acquireHardwareLevel(CameraCharacteristics characteristics) {
        int hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

        switch (hardwareLevel) {
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                cameraHardwareLevel = HardwareLevel.LIMITED;
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                cameraHardwareLevel = HardwareLevel.FULL;
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                cameraHardwareLevel = HardwareLevel.LEGACY;
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                cameraHardwareLevel = HardwareLevel.LEVEL_3;
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
                cameraHardwareLevel = HardwareLevel.EXTERNAL;
                break;
            default:
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
                cameraHardwareLevel = HardwareLevel.UNKNOWN;
                break;
        }
    }

    /**
     * Runs on the camera thread every CAPTURE_WATCHDOG_TIMEOUT_MS. It stops once the handler is
     * gone or teardown starts, and keeps polling while no device or session exists. Example: last
     * frame at 10000 ms and a check at 13100 ms gives an elapsed time of 3100, which is at least
     * 3000, so the camera is restarted. A timestamp of 0, set by teardown, never triggers a
     * restart.
     */
    private final Runnable captureWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (cameraThreadHandler == null || cameraClosing) {
                return;
            }

            if (cameraDevice == null || cameraCaptureSession == null) {
                cameraThreadHandler.postDelayed(this, CAPTURE_WATCHDOG_TIMEOUT_MS);
                return;
            }

            long elapsed = SystemClock.elapsedRealtime() - lastFrameRealtimeMs;

            if (lastFrameRealtimeMs != 0 && elapsed >= CAPTURE_WATCHDOG_TIMEOUT_MS) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }

                // Removes any other pending watchdog post. The restart's startCaptureWatchdog
                // posts a fresh one on the new handler.
                cameraThreadHandler.removeCallbacks(this);

                // Restarts on the main thread. deinitializeCamera waits up to 1.5 s for a close
                // callback delivered on the camera thread, so waiting there would always run into
                // the timeout. The restart reuses the facing of the last request.
                new Handler(Looper.getMainLooper()).post(() -> {
                    deinitializeCamera();
                    initializeCamera(lastCameraRequestFront);
                });

                return;
            }

            cameraThreadHandler.postDelayed(this, CAPTURE_WATCHDOG_TIMEOUT_MS);
        }
    };

    /**
     * Forwards an error only for the device currently active. Callbacks from a replaced or
     * torn-down device are dropped. The code is remembered so the retry chain can report it when
     * it gives up.
     */
    private void reportCameraErrorIfCurrent(int deviceToken, int errorCode) {
        synchronized (cameraLifecycleLock) {
            if (deviceToken != activeCameraDeviceToken) {
                logCameraDebug("CAM_DBG", "ignored stale camera error token=" + deviceToken + " active=" + activeCameraDeviceToken + " errorCode=" + errorCode);
                return;
            }
            lastReportedCameraErrorCode = errorCode;
            logCameraDebug("CAM_DBG", "reporting active camera error token=" + deviceToken + " errorCode=" + errorCode);
            nativeOnCameraError(errorCode);
        }
    }

    /**
     * Same as the device-level variant, but keyed by setup request. It is used where no device
     * token exists yet: permission, lookup and open failures.
     */
    private void reportCameraErrorIfCurrentRequest(int requestToken, int errorCode) {
        synchronized (cameraLifecycleLock) {
            if (requestToken != activeCameraRequestToken) {
                logCameraDebug("CAM_DBG", "ignored stale camera request error token=" + requestToken + " active=" + activeCameraRequestToken + " errorCode=" + errorCode);
                return;
            }
            lastReportedCameraErrorCode = errorCode;
            logCameraDebug("CAM_DBG", "reporting active camera request error token=" + requestToken + " errorCode=" + errorCode);
            nativeOnCameraError(errorCode);
        }
    }

    /**
     * Clears a reported error once the active device's session is streaming. It also resets the
     * remembered code, so a later retry limit falls back to CAMERA_ERROR_UNKNOWN.
     */
    private void clearCameraErrorIfCurrent(int deviceToken) {
        synchronized (cameraLifecycleLock) {
            if (deviceToken != activeCameraDeviceToken) {
                return;
            }
            lastReportedCameraErrorCode = NO_REPORTED_CAMERA_ERROR;
            logCameraDebug("CAM_DBG", "clearing reported camera error token=" + deviceToken);
            nativeOnCameraErrorCleared();
        }
    }

    private boolean hasCameraDevice() {
        synchronized (cameraLifecycleLock) {
            return cameraDevice != null;
        }
    }

    /**
     * Ends the current retry chain. Dropping the handler makes scheduleRetryAttempt a no-op, and
     * removing its messages cancels the attempt already queued. Permission and prompt timing is
     * reset as well, so a later chain starts fresh.
     */
    private void stopRetryTimer() {
        final Handler handlerToRemove;
        synchronized (cameraLifecycleLock) {
            handlerToRemove = retryHandler;
            retryHandler = null;
            retryCount = 0;
            awaitingCameraPermissionResult = false;
            cameraPermissionRequestRealtimeMs = 0;
            cameraPermissionSettingsPromptShowing = false;
            cameraPermissionSettingsPromptRealtimeMs = 0;
        }
        if (handlerToRemove != null) {
            handlerToRemove.removeCallbacksAndMessages(null);
        }
    }

    private void scheduleRetryAttempt(Runnable runnable) {
        scheduleRetryAttempt(runnable, RETRY_INTERVAL_MS);
    }

    /**
     * Posts only while a retry handler exists. Once stopRetryTimer or teardown has cleared it, a
     * runnable that tries to reschedule itself simply stops.
     */
    private void scheduleRetryAttempt(Runnable runnable, long delayMs) {
        Handler handler;
        synchronized (cameraLifecycleLock) {
            handler = retryHandler;
        }
        if (handler != null) {
            handler.postDelayed(runnable, delayMs);
        }
    }

    /**
     * With auto-retry enabled and a request already pending, it does nothing within 5 s of that
     * request. After that, if no rationale would be shown, it opens the settings prompt instead of
     * asking again. Example: request at 0 ms, call at 3000 ms, return. Call at 6000 ms with no
     * rationale, prompt. Otherwise it marks a request pending and asks the system. A failure
     * clears that mark and reports the permission error.
     */
    private void requestCameraPermission(Activity activity, boolean isUsingFrontCamera, int requestToken, String reason) {
        long now = SystemClock.elapsedRealtime();
        boolean showSettingsPrompt = false;
        synchronized (cameraLifecycleLock) {
            if (cameraPermissionAutoRetryEnabled && awaitingCameraPermissionResult) {
                if (now - cameraPermissionRequestRealtimeMs < CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS) {
                    logCameraDebug("CAM_DBG", "permission request already pending reason=" + reason + " frontCamera=" + isUsingFrontCamera);
                    return;
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    cameraPermissionRequestRealtimeMs = now;
                    showSettingsPrompt = true;
                }
            }
        }
        if (showSettingsPrompt) {
            maybeShowCameraPermissionSettingsPrompt(activity, now);
            return;
        }

        synchronized (cameraLifecycleLock) {
            awaitingCameraPermissionResult = true;
            cameraPermissionRequestRealtimeMs = now;
        }

        logCameraDebug("CAM_DBG", "requesting camera permission reason=" + reason + " frontCamera=" + isUsingFrontCamera);
        try {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST_CODE);
        } catch (RuntimeException e) {
            synchronized (cameraLifecycleLock) {
                awaitingCameraPermissionResult = false;
                cameraPermissionRequestRealtimeMs = 0;
            }
            logCameraDebug("CAM_DBG", "camera permission request failure");
            reportCameraErrorIfCurrentRequest(requestToken, CAMERA_ERROR_PERMISSION_NOT_GRANTED);
        }
    }

    /**
     * Shows at most one prompt at a time, at least 5 s apart, and only for a live activity when
     * auto-retry is on. Dismissing the dialog, or failing to show it, stamps both the prompt time
     * and the request time, so neither a new prompt nor a new request follows within the next 5 s.
     */
    private void maybeShowCameraPermissionSettingsPrompt(Activity activity, long now) {
        synchronized (cameraLifecycleLock) {
            if (!cameraPermissionAutoRetryEnabled || cameraPermissionSettingsPromptShowing) {
                return;
            }
            if (cameraPermissionSettingsPromptRealtimeMs != 0
                    && now - cameraPermissionSettingsPromptRealtimeMs < CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS) {
                return;
            }
            // isDestroyed exists only from API 17, so older devices check isFinishing alone.
            if (activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && activity.isDestroyed())) {
                return;
            }
            cameraPermissionSettingsPromptShowing = true;
            cameraPermissionSettingsPromptRealtimeMs = now;
        }

        logCameraDebug("CAM_DBG", "showing camera permission settings prompt");
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("Camera permission required")
                    .setMessage("Grant Camera permission in app settings to start a measurement.")
                    .setPositiveButton("Open settings", (dialog, which) -> openCameraPermissionSettings(activity))
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(dialog -> {
                        synchronized (cameraLifecycleLock) {
                            cameraPermissionSettingsPromptShowing = false;
                            long dismissedAt = SystemClock.elapsedRealtime();
                            cameraPermissionSettingsPromptRealtimeMs = dismissedAt;
                            cameraPermissionRequestRealtimeMs = dismissedAt;
                        }
                    })
                    .show();
        } catch (RuntimeException e) {
            synchronized (cameraLifecycleLock) {
                cameraPermissionSettingsPromptShowing = false;
                long failedAt = SystemClock.elapsedRealtime();
                cameraPermissionSettingsPromptRealtimeMs = failedAt;
                cameraPermissionRequestRealtimeMs = failedAt;
            }
            logCameraDebug("CAM_DBG", "camera permission settings prompt failure");
        }
    }

    /**
     * Opens the system app-details screen for this package, where the user can grant the camera
     * permission. A missing activity or a refused launch is only logged, and the retry chain keeps
     * polling.
     */
    private void openCameraPermissionSettings(Activity activity) {
        Intent settingsIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        );
        settingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(settingsIntent);
            logCameraDebug("CAM_DBG", "opened app settings for camera permission");
        } catch (ActivityNotFoundException e) {
            logCameraDebug("CAM_DBG", "camera permission settings activity missing");
        } catch (SecurityException e) {
            logCameraDebug("CAM_DBG", "camera permission settings launch failure");
        }
    }

    /**
     * Starts a new chain on a fresh main-looper handler, discarding any previous chain and its
     * queued attempts, with the first attempt after 1 s. retryToken is the setup request that
     * errors are reported against. The value -1 never matches, because active tokens come from
     * counters that start at 0 and count up, so reports from that chain are dropped.
     */
    private void startRetryTimer(final int retryToken) {
        synchronized (cameraLifecycleLock) {
            retryCount = 0;
            lastReportedCameraErrorCode = NO_REPORTED_CAMERA_ERROR;
            if (retryHandler != null) {
                retryHandler.removeCallbacksAndMessages(null);
            }
            retryHandler = new Handler(Looper.getMainLooper());
        }

        scheduleRetryAttempt(new Runnable() {
            @Override
            public void run() {
                final Activity activityToUse;
                synchronized (cameraLifecycleLock) {
                    activityToUse = mainActivity;
                }
                // Without an activity, it waits up to MAX_RETRY_COUNT attempts, logging on the
                // first and every fifth, then ends the chain without reporting anything.
                if (activityToUse == null) {
                    if (retryCount < MAX_RETRY_COUNT) {
                        retryCount++;
                        if (retryCount == 1 || retryCount % 5 == 0) {
                            logCameraDebug("CAM_DBG", "waiting for activity attempt=" + retryCount);
                        }
                        scheduleRetryAttempt(this, RETRY_INTERVAL_MS);
                    } else {
                        logCameraDebug("CAM_DBG", "retry limit reached while waiting for activity");
                        stopRetryTimer();
                    }
                    return;
                }

                // With permission granted, the pending-permission state is cleared first. The
                // chain then ends as soon as a device exists. Otherwise it tries to open. The open
                // is asynchronous, so the second check often still finds no device, and counting
                // continues. Later attempts then stop at the first check, or are ignored by
                // initializeCamera while cameraOpenInProgress is set.
                if (ContextCompat.checkSelfPermission(activityToUse, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    synchronized (cameraLifecycleLock) {
                        awaitingCameraPermissionResult = false;
                        cameraPermissionRequestRealtimeMs = 0;
                        cameraPermissionSettingsPromptShowing = false;
                        cameraPermissionSettingsPromptRealtimeMs = 0;
                    }
                    if (hasCameraDevice()) {
                        stopRetryTimer();
                        return;
                    }
                    initializeCamera(retryFrontCamera);
                    if (hasCameraDevice()) {
                        stopRetryTimer();
                        return;
                    }
                } else {
                    final boolean permissionRequestPending;
                    final boolean autoRetryEnabled;
                    final long requestRealtimeMs;
                    synchronized (cameraLifecycleLock) {
                        permissionRequestPending = awaitingCameraPermissionResult;
                        autoRetryEnabled = cameraPermissionAutoRetryEnabled && cameraRequestedEnabled;
                        requestRealtimeMs = cameraPermissionRequestRealtimeMs;
                    }
                    // A pending request counts as denied once the system would show a rationale,
                    // or once the activity has focus again at least
                    // CAMERA_PERMISSION_RESULT_GRACE_MS after the request, meaning the dialog
                    // closed without a grant. Example: request at 1000 ms, focused at 1600 ms
                    // gives 600, which is at least 500, so it counts as denied.
                    boolean explicitlyDenied = permissionRequestPending
                            && (ActivityCompat.shouldShowRequestPermissionRationale(
                            activityToUse, Manifest.permission.CAMERA)
                            || (activityToUse.hasWindowFocus()
                            && SystemClock.elapsedRealtime() - requestRealtimeMs
                            >= CAMERA_PERMISSION_RESULT_GRACE_MS));
                    // Auto-retry reports a denial but keeps polling. Within 5 s of the request it
                    // checks again after 5 s (if denied) or after 1 s. After that it asks again or
                    // prompts for settings. This branch never advances retryCount, so it continues
                    // until permission is granted, the camera stops being requested, or the chain
                    // is stopped.
                    if (autoRetryEnabled) {
                        if (explicitlyDenied) {
                            logCameraDebug("CAM_DBG", "camera permission denied; waiting for app settings");
                            reportCameraErrorIfCurrentRequest(retryToken, CAMERA_ERROR_PERMISSION_NOT_GRANTED);
                        }
                        long now = SystemClock.elapsedRealtime();
                        if (permissionRequestPending
                                && now - requestRealtimeMs < CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS) {
                            logCameraDebug("CAM_DBG", "camera permission auto retry request still pending");
                            scheduleRetryAttempt(
                                    this,
                                    explicitlyDenied
                                            ? CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS
                                            : RETRY_INTERVAL_MS
                            );
                            return;
                        }
                        requestCameraPermission(activityToUse, retryFrontCamera, retryToken, "auto_retry");
                        scheduleRetryAttempt(this, CAMERA_PERMISSION_AUTO_RETRY_INTERVAL_MS);
                        return;
                    } else if (explicitlyDenied) {
                        logCameraDebug("CAM_DBG", "stopping camera retry due to permission denial");
                        logCameraDebug("CAM_DBG", "camera permission missing attempt failure frontCamera=" + retryFrontCamera);
                        reportCameraErrorIfCurrentRequest(retryToken, CAMERA_ERROR_PERMISSION_NOT_GRANTED);
                        stopRetryTimer();
                        return;
                    }
                }

                // Counted waiting, 1 s apart and up to MAX_RETRY_COUNT attempts. At the limit it
                // reports the permission error if permission is still missing. Otherwise it
                // reports the last error seen, or CAMERA_ERROR_UNKNOWN if none was seen, and ends
                // the chain.
                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    if (retryCount == 1 || retryCount % 5 == 0) {
                        logCameraDebug("CAM_DBG", "waiting for camera attempt=" + retryCount + " frontCamera=" + retryFrontCamera);
                    }
                    scheduleRetryAttempt(this, RETRY_INTERVAL_MS);
                } else {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                        logCameraDebug("CAM_DBG", "camera retry limit reached frontCamera=" + retryFrontCamera);
                    }
                    int reportedError;
                    if (ContextCompat.checkSelfPermission(activityToUse, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        reportedError = CAMERA_ERROR_PERMISSION_NOT_GRANTED;
                    } else {
                        final int lastError;
                        synchronized (cameraLifecycleLock) {
                            lastError = lastReportedCameraErrorCode;
                        }
                        reportedError = lastError == NO_REPORTED_CAMERA_ERROR
                                ? CAMERA_ERROR_UNKNOWN
                                : lastError;
                    }
                    reportCameraErrorIfCurrentRequest(retryToken, reportedError);
                    stopRetryTimer();
                }
            }
        }, RETRY_INTERVAL_MS);
    }

    // Capture watchdog and permission timing
    private static final long CAPTURE_WATCHDOG_TIMEOUT_MS = 3000;
    /**
     * Time after a permission request before a refocused activity is taken as a closed dialog
     * without a grant.
     */
    private static final long CAMERA_PERMISSION_RESULT_GRACE_MS = 500;
    /**
     * Written at open time, by every completed frame and by startCaptureWatchdog. The watchdog
     * measures silence from it. 0 means disabled.
     */
    private long lastFrameRealtimeMs = 0;

    /**
     * Restamps the last-frame time so a new session gets a full timeout before its first frame is
     * due. Removing the previous post first ensures only one watchdog cycle runs.
     */
    private void startCaptureWatchdog() {
        Handler h = cameraThreadHandler;
        if (h == null) return;
        h.removeCallbacks(captureWatchdogRunnable);
        lastFrameRealtimeMs = SystemClock.elapsedRealtime();
        h.postDelayed(captureWatchdogRunnable, CAPTURE_WATCHDOG_TIMEOUT_MS);
    }


    /**
     * Starts an asynchronous open and returns the computed field of view. onOpened then creates
     * the capture session. A return of 0 means nothing was started at this time: teardown running,
     * no activity, a device open or opening, no valid surface, missing permission, or a failure.
     * Some of these leave a retry chain running. allowRecoveryRetry false is used for the single
     * in-use retry, so it cannot recurse again.
     */
    private double initializeCamera(boolean isUsingFrontCamera, boolean allowRecoveryRetry) {
        final Activity activity;
        final int requestToken;
        final Surface previewSurface;
        synchronized (cameraLifecycleLock) {
            if (cameraClosing) {
                logCameraDebug("CAM_DBG", "initializeCamera ignored: camera closing");
                return 0.;
            }
            // Repeated calls while a device is open or being opened are ignored, so watchdog and
            // retry calls cannot open a second camera.
            if (mainActivity == null || cameraDevice != null || cameraOpenInProgress) {
                logCameraDebug("CAM_DBG", "initializeCamera ignored mainActivity=" + (mainActivity != null)
                        + " cameraDevice=" + (cameraDevice != null)
                        + " cameraOpenInProgress=" + cameraOpenInProgress);
                return 0.;
            }
            // No usable surface yet. If the camera is still wanted, a chain with token -1 keeps
            // retrying until ProvideSurfaceForCamera supplies one.
            if (cameraSurface == null || !cameraSurface.isValid()) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                    logCameraDebug("CAM_DBG", "initializeCamera ignored: camera surface unavailable");
                }
                if (allowRecoveryRetry && cameraRequestedEnabled) {
                    startRetryTimer(-1);
                }
                return 0.;
            }
            cameraClosing = false;
            activity = mainActivity;
            lastCameraRequestFront = isUsingFrontCamera;
            lastFrameRealtimeMs = SystemClock.elapsedRealtime();
            retryFrontCamera = isUsingFrontCamera;
            // A setup still pending with an active token keeps that token, so errors from its
            // retries report against the request native code made. Otherwise a new token makes
            // every earlier request's errors stale.
            final boolean reuseExistingRequest = cameraSetupRequested && activeCameraRequestToken != 0;
            cameraSetupRequested = true;
            previewSurface = cameraSurface;
            if (reuseExistingRequest) {
                requestToken = activeCameraRequestToken;
            } else {
                requestToken = cameraRequestToken.incrementAndGet();
                activeCameraRequestToken = requestToken;
            }
        }
        // Permission is checked outside the lock, using the activity snapshot. When it is missing,
        // the request and the retry chain take over, and the chain calls back into this method
        // once permission is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission(activity, isUsingFrontCamera, requestToken, "initial");
            startRetryTimer(requestToken);
            return 0.;
        }

        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
            logCameraDebug("CAM_DBG", "initializing camera frontCamera=" + isUsingFrontCamera);
        }

        int requestedCamera = isUsingFrontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;

        try {
            cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

            String[] cameraIds = cameraManager.getCameraIdList();

            // A device with no cameras reports CAMERA_ERROR_NO_CAMERA_DEVICE. cameraSetupRequested
            // is cleared so the next call takes a fresh token.
            if (cameraIds.length == 0) {
                synchronized (cameraLifecycleLock) {
                    cameraSetupRequested = false;
                }
                reportCameraErrorIfCurrentRequest(requestToken, CAMERA_ERROR_NO_CAMERA_DEVICE);
                return 0.;
            }

            // Falls back to the first listed camera when none has the requested facing. The loop
            // keeps the first id that matches.
            String cameraId = cameraIds[0];

            boolean foundCamera = false;
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == requestedCamera) {
                    cameraId = id;
                    foundCamera = true;
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                        logCameraDebug("CAM_DBG", "found camera match");
                    }
                    break;
                }
            }

            if (!foundCamera) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                    logCameraDebug("CAM_DBG", "requested camera missing; using first camera");
                }
            }

            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            boolean isFrontFacing = lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
            // Reports the facing actually opened, which differs from the request when the fallback
            // camera was chosen.
            nativeOnCameraFacingSelected(isFrontFacing);

            acquireCameraCapabilities(characteristics);
            acquireHardwareLevel(characteristics);
            // Clears the previous camera's values so the JSON reports nulls until this camera
            // delivers frames.
            currentSensitivity = 0;
            currentExposureTime = 0;
            currentFrameDuration = 0;
            currentAeLock = false;
            currentAwbLock = false;
            currentAeExposureCompensation = 0;
            currentLensAperture = 0f;
            currentAeState = CameraMetadata.CONTROL_AE_STATE_INACTIVE;
            currentAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
            currentSensorTimestamp = 0;
            aeCompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            aeCompensationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // Scans for the smallest and largest aperture. Example: [2.4, 1.8] gives a minimum of
            // 1.8 and a maximum of 2.4. A camera that lists none reports both as null.
            float[] availableApertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            if (availableApertures != null && availableApertures.length > 0) {
                minAvailableAperture = availableApertures[0];
                maxAvailableAperture = availableApertures[0];
                for (float aperture : availableApertures) {
                    if (aperture < minAvailableAperture) {
                        minAvailableAperture = aperture;
                    }
                    if (aperture > maxAvailableAperture) {
                        maxAvailableAperture = aperture;
                    }
                }
            } else {
                minAvailableAperture = 0f;
                maxAvailableAperture = 0f;
            }
            // Only the maximum frame duration is available here, as a single value. When it is
            // absent, 0 is stored and the JSON shows null.
            Long frameDurationRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
            maxFrameDuration = frameDurationRange != null ? frameDurationRange : 0L;

            // Copied into a new Rect, so later use of the metering region works on this copy.
            activeArraySize = new Rect(characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));

            SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

            sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                if (sensitivityRange != null) {
                    Integer upper = sensitivityRange.getUpper();
                }
            }

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                if (sensitivityRange != null) {
                    Integer lower = sensitivityRange.getLower();
                }
            }

            exposureTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                if (exposureTimeRange != null) {
                    Long upper = exposureTimeRange.getUpper();
                }
            }

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                if (exposureTimeRange != null) {
                    Long lower = exposureTimeRange.getLower();
                }
            }

            afMode = getPreferredAfMode(characteristics);

            float focalLength = 0f;
            if (focalLengths != null && focalLengths.length > 0) {
                focalLength = focalLengths[0];
            } else {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
            }

            float width_mm = sensorSize != null ? sensorSize.getWidth() : 0f;

            // Horizontal field of view from sensor width and focal length: 2·atan(w / 2f), in
            // degrees. Example: 4.8 mm width and 4.0 mm focal length give 2·atan(0.6), about 61.9
            // degrees.
            double _camera_fov = Math.atan(width_mm / (focalLength * 2f)) * 2. * 180. / Math.PI;

            // Both sizes absent gives 0/0, which is NaN. That case, or a result under 5 degrees,
            // uses 50 degrees instead.
            if (Double.isNaN(_camera_fov) || _camera_fov < 5) {
                _camera_fov = 50.;
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
            }

            fov = _camera_fov;

            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
            }

            rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            if (rotation == 0) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                }
                rotation = 270;
            }

            final int openToken;
            // Checks again under the lock, because the characteristics queries ran without it. The
            // surface may have been replaced, or teardown may have begun. The camera thread is
            // reused while alive. New condition variables make tryLockCamera wait for this
            // camera's convergence. A new device token makes callbacks from any older open stale.
            synchronized (cameraLifecycleLock) {
                if (cameraSurface == null || cameraSurface != previewSurface || cameraClosing) {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
                        logCameraDebug("CAM_DBG", "camera open aborted: camera surface invalid or closing");
                    }
                    if (allowRecoveryRetry && cameraRequestedEnabled) {
                        startRetryTimer(requestToken);
                    }
                    return 0.;
                }

                if (cameraThread == null || !cameraThread.isAlive()) {
                    cameraThread = new HandlerThread("MX CAMERA THREAD");
                    cameraThread.start();
                }
                cameraThreadHandler = new Handler(cameraThread.getLooper());

                // Initialize condition variables
                cameraParametersConvergedCV = new ConditionVariable();
                cameraParametersLockedCV = new ConditionVariable();

                openToken = cameraSessionToken.incrementAndGet();
                activeCameraDeviceToken = openToken;
                cameraOpenInProgress = true;
                logCameraDebug("CAM_DBG", "camera open requested token=" + openToken);
            }
            // All device callbacks arrive on the camera thread. Each one compares its own
            // openToken with the active one before touching shared state.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                // A stale device is closed, and only the teardown waiting for it is released. For
                // the current device, state is cleared, the keep-screen-on flag is released, the
                // platform error is mapped to CAMERA_ERROR_DEVICE_UNAVAILABLE or UNKNOWN, and the
                // error is reported.
                public void onError(@NonNull CameraDevice device, int error) {
                    synchronized (cameraLifecycleLock) {
                        if (openToken != activeCameraDeviceToken) {
                            logCameraDebug("CAM_DBG", "ignored stale camera error token=" + openToken + " active=" + activeCameraDeviceToken + " error=" + error);
                            device.close();
                            signalPendingCameraClose(openToken, "OPEN_ERROR_CLOSE_ACK");
                            return;
                        }
                        cameraOpenInProgress = false;
                        if (cameraDevice == device) {
                            cameraDevice = null;
                        }
                        setKeepScreenOnForCamera(false);
                    }
                    device.close();
                    int errorCode;
                    switch (error) {
                        case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                        case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                        case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                        case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                        case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                            errorCode = CAMERA_ERROR_DEVICE_UNAVAILABLE;
                            break;
                        default:
                            errorCode = CAMERA_ERROR_UNKNOWN;
                            break;
                    }
                    signalPendingCameraClose(openToken, "OPEN_ERROR_ACK");
                    reportCameraErrorIfCurrent(openToken, errorCode);
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                    }
                }

                // An open that completes after teardown started, or that belongs to an older
                // token, is closed at once. The close then produces onClosed, which acknowledges
                // any waiting teardown. Clearing cameraSetupRequested means the next
                // initializeCamera takes a new request token.
                public void onOpened(@NonNull CameraDevice device) {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                    }
                    if (cameraClosing) {
                        logCameraDebug("CAM_DBG", "camera opened after close request; closing immediately");
                        synchronized (cameraLifecycleLock) {
                            cameraOpenInProgress = false;
                        }
                        device.close();
                        return;
                    }
                    synchronized (cameraLifecycleLock) {
                        if (openToken != activeCameraDeviceToken) {
                            logCameraDebug("CAM_DBG", "ignored stale camera open token=" + openToken + " active=" + activeCameraDeviceToken);
                            device.close();
                            return;
                        }
                        cameraOpenInProgress = false;
                        cameraSetupRequested = false;
                        if (cameraClosing) {
                            logCameraDebug("CAM_DBG", "camera opened after close request during lock; closing");
                            device.close();
                            return;
                        }
                        cameraDevice = device;
                    }
                    createCaptureSession(openToken);
                }

                // Acknowledges the close that deinitializeCamera waits for. Teardown has already
                // advanced the active token by then, so that acknowledgement usually runs through
                // the stale branch.
                public final void onClosed(@NonNull CameraDevice device) {
                    synchronized (cameraLifecycleLock) {
                        if (openToken != activeCameraDeviceToken) {
                            logCameraDebug("CAM_DBG", "ignored stale camera closed token=" + openToken + " active=" + activeCameraDeviceToken);
                            signalPendingCameraClose(openToken, "OPEN_CLOSED_STALE_ACK");
                            return;
                        }
                        cameraOpenInProgress = false;
                        if (cameraDevice == device) {
                            cameraDevice = null;
                        }
                        setKeepScreenOnForCamera(false);
                    }

                    signalPendingCameraClose(openToken, "OPEN_CLOSED_ACK");
                    logCameraDebug("CAM_DBG", "camera device closed gracefully");
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                    }
                }

                // A disconnect from the current device is reported as
                // CAMERA_ERROR_DEVICE_UNAVAILABLE after the device is closed and state cleared.
                // The watchdog or native code can then request a new open.
                public void onDisconnected(@NonNull CameraDevice device) {
                    synchronized (cameraLifecycleLock) {
                        if (openToken != activeCameraDeviceToken) {
                            logCameraDebug("CAM_DBG", "ignored stale camera disconnect token=" + openToken + " active=" + activeCameraDeviceToken);
                            device.close();
                            signalPendingCameraClose(openToken, "OPEN_DISCONNECTED_CLOSE_ACK");
                            return;
                        }
                        cameraOpenInProgress = false;
                        if (cameraDevice == device) {
                            cameraDevice = null;
                        }
                        setKeepScreenOnForCamera(false);
                    }
                    device.close();
                    signalPendingCameraClose(openToken, "OPEN_DISCONNECTED_ACK");
                    reportCameraErrorIfCurrent(openToken, CAMERA_ERROR_DEVICE_UNAVAILABLE);
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                    }
                }
            }, cameraThreadHandler);
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
            }
            return _camera_fov;
        } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
            synchronized (cameraLifecycleLock) {
                cameraOpenInProgress = false;
                cameraSetupRequested = false;
            }
            if (allowRecoveryRetry && e instanceof CameraAccessException
                    && ((CameraAccessException) e).getReason()
                    == CameraAccessException.CAMERA_IN_USE) {
                logCameraDebug("CAM_DBG", "camera in use; retrying setup once frontCamera=" + isUsingFrontCamera);
                deinitializeCamera();
                return initializeCamera(isUsingFrontCamera, false);
            } else {
                int errorCode;
                if (e instanceof CameraAccessException) {
                    switch (((CameraAccessException) e).getReason()) {
                        case CameraAccessException.CAMERA_IN_USE:
                        case CameraAccessException.MAX_CAMERAS_IN_USE:
                        case CameraAccessException.CAMERA_DISCONNECTED:
                            errorCode = CAMERA_ERROR_DEVICE_UNAVAILABLE;
                            break;
                        default:
                            errorCode = CAMERA_ERROR_UNKNOWN;
                            break;
                    }
                } else if (e instanceof SecurityException) {
                    errorCode = CAMERA_ERROR_PERMISSION_NOT_GRANTED;
                } else {
                    errorCode = CAMERA_ERROR_UNKNOWN;
                }
                logCameraDebug("CAM_DBG", "camera request setup failure errorCode=" + errorCode);
                reportCameraErrorIfCurrentRequest(requestToken, errorCode);
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                }
            }
            return 0.;
        }
    }

    /**
     * Requires a live session and returns silently otherwise. It puts the request back in
     * automatic AE and AWB, then sets or releases both locks. Locking also switches AF to AUTO
     * with an idle trigger, which keeps the lens where it is. Unlocking restores the preferred AF
     * mode. Settings change under the lock, and the request is sent outside it.
     */
    private void lockCamera(boolean lock) {
        final CaptureRequest.Builder requestBuilder;
        final CameraCaptureSession session;
        final Handler handler;
        synchronized (cameraLifecycleLock) {
            if (cameraClosing || cameraSurface == null || cameraDevice == null
                    || cameraCaptureSession == null || captureRequestBuilder == null) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                    if (cameraSurface == null) {
                    }
                    if (cameraDevice == null) {
                    }
                    if (cameraCaptureSession == null) {
                    }
                    if (captureRequestBuilder == null) {
                    }
                }
                return;
            }
            if (cameraMode != CameraMode.AUTOMATIC) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
                cameraMode = CameraMode.AUTOMATIC;
            }
            if (lock) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            } else {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            }
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
            requestBuilder = captureRequestBuilder;
            session = cameraCaptureSession;
            handler = cameraThreadHandler;
        }
        try {
            // A failed send is only logged. The builder still holds the new settings, and they
            // take effect with the next request that is sent successfully.
            session.setRepeatingRequest(requestBuilder.build(),
                    captureCallback, resolveHandler(handler));
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
        }
    }

    /**
     * Takes the first supported mode in the order continuous video, continuous picture, auto, and
     * OFF when none is supported. Example: available {AUTO, CONTINUOUS_PICTURE} gives
     * CONTINUOUS_PICTURE.
     */
    private int getPreferredAfMode(CameraCharacteristics characteristics) {
        int[] availableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        int[] preferredModes = {
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_AUTO
        };

        for (int preferredMode : preferredModes) {
            for (int mode : availableModes) {
                if (mode == preferredMode) {
                    return mode;
                }
            }
        }

        return CameraMetadata.CONTROL_AF_MODE_OFF;
    }

    /**
     * Called from onOpened with that device's token. It snapshots the device, surface and handler,
     * takes a new session token, and closes any earlier session. It then builds a record-template
     * request aimed only at the native surface, and asks the device for a session whose callbacks
     * complete the setup.
     */
    private void createCaptureSession(int openToken) {
        final Surface surface;
        final CameraDevice device;
        final Handler handler;
        final int sessionToken;
        synchronized (cameraLifecycleLock) {
            if (cameraClosing) {
                logCameraDebug("CAM_DBG", "capture session creation skipped: camera closing");
                return;
            }
            device = cameraDevice;
            surface = cameraSurface;
            handler = cameraThreadHandler;
            // Taken from the same counter as device tokens. A later open or teardown therefore
            // also invalidates this session before it is configured.
            sessionToken = cameraSessionToken.incrementAndGet();
            if (cameraCaptureSession != null) {
                logCameraDebug("CAM_DBG", "closing existing capture session");
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
        }
        if (device == null || surface == null || handler == null) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                logCameraDebug("CAM_DBG", "capture session creation skipped: dependency missing");
            }
            return;
        }

        final CaptureRequest.Builder builder;
        try {
            builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(surface);
        } catch (CameraAccessException e) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                logCameraDebug("CAM_DBG", "unable to create capture request");
            }
            reportCameraErrorIfCurrent(openToken, CAMERA_ERROR_UNKNOWN);
            return;
        }
        synchronized (cameraLifecycleLock) {
            captureRequestBuilder = builder;
        }

        // Runs on the camera thread for every frame. Fields are updated only for keys the result
        // contains, so a missing key keeps the previous value, and an aperture of 0 is ignored.
        // The frame time feeds the watchdog. Teardown sets the builder to null, which stops
        // updates from frames still in flight.
        captureCallback = new CameraCaptureSession.CaptureCallback() {
            public final void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                 @NonNull CaptureRequest request,
                                                 @NonNull TotalCaptureResult result) {
                if (cameraClosing || captureRequestBuilder == null) {
                    return;
                }

                // Read parameters
                Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
                Long frameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION);
                Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
                Integer aeExposureCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                Float lensAperture = result.get(CaptureResult.LENS_APERTURE);
                Long sensorTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                Boolean aeLock = result.get(CaptureResult.CONTROL_AE_LOCK);
                Boolean awbLock = result.get(CaptureResult.CONTROL_AWB_LOCK);
                if (sensitivity != null) {
                    currentSensitivity = sensitivity;
                }
                if (exposureTime != null) {
                    currentExposureTime = exposureTime;
                }
                if (frameDuration != null) {
                    currentFrameDuration = frameDuration;
                }
                if (aeMode != null) {
                    currentAeMode = aeMode;
                }
                if (lensAperture != null && lensAperture > 0) {
                    currentLensAperture = lensAperture;
                }
                if (aeExposureCompensation != null) {
                    currentAeExposureCompensation = aeExposureCompensation;
                }
                if (sensorTimestamp != null) {
                    currentSensorTimestamp = sensorTimestamp;
                }
                lastFrameRealtimeMs = SystemClock.elapsedRealtime();
                if (aeLock != null) {
                    currentAeLock = aeLock;
                }
                if (awbLock != null) {
                    currentAwbLock = awbLock;
                }
                ColorSpaceTransform cst = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
                RggbChannelVector ccg = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
                if (cst != null && ccg != null) {
                    colorCorrection = ccg.toString() + ' ' + cst.toString();
                }
                if (aeState != null) {
                    currentAeState = aeState;
                }
                // Example: AE converged but AWB still searching closes both variables. A frame
                // without either state also closes both, so tryLockCamera only succeeds after a
                // frame that reports full convergence.
                if (aeState != null && awbState != null) {
                    // Open the convergence CV
                    if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED &&
                            awbState == CaptureResult.CONTROL_AWB_STATE_CONVERGED) {
                        cameraParametersConvergedCV.open();
                        cameraParametersLockedCV.close();
                    }
                    // Open the locked CV
                    else if (aeState == CaptureResult.CONTROL_AE_STATE_LOCKED &&
                            awbState == CaptureResult.CONTROL_AWB_STATE_LOCKED) {
                        cameraParametersConvergedCV.close();
                        cameraParametersLockedCV.open();
                    }
                    // Close both CVs by default
                    else {
                        cameraParametersConvergedCV.close();
                        cameraParametersLockedCV.close();
                    }
                } else {
                    cameraParametersConvergedCV.close();
                    cameraParametersLockedCV.close();
                }
            }
        };

        // Accepts the session only if its token is still the latest and a device, handler and
        // builder exist. It sets automatic control and the preferred AF mode, then starts
        // streaming. Success keeps the screen on, clears any reported error and starts the
        // watchdog. A failed start removes the session and reports UNKNOWN.
        CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
            public final void onConfigured(@NonNull CameraCaptureSession session) {
                final CaptureRequest.Builder builder;
                final Handler handler;
                synchronized (cameraLifecycleLock) {
                    if (sessionToken != cameraSessionToken.get()
                            || cameraClosing
                            || cameraDevice == null
                            || cameraThreadHandler == null
                            || captureRequestBuilder == null) {
                        logCameraDebug("CAM_DBG", "capture session ignored token=" + sessionToken + " active=" + cameraSessionToken.get() + " closing=" + cameraClosing);
                        session.close();
                        return;
                    }
                    cameraCaptureSession = session;
                    builder = captureRequestBuilder;
                    handler = cameraThreadHandler;
                }
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
                try {
                    session.setRepeatingRequest(builder.build(),
                            captureCallback, resolveHandler(handler));
                } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                    }
                    synchronized (cameraLifecycleLock) {
                        if (cameraCaptureSession == session && sessionToken == cameraSessionToken.get()) {
                            cameraCaptureSession = null;
                        }
                    }
                    session.close();
                    reportCameraErrorIfCurrent(openToken, CAMERA_ERROR_UNKNOWN);
                    return;
                }
                setKeepScreenOnForCamera(true);
                clearCameraErrorIfCurrent(openToken);
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
                startCaptureWatchdog();
            }

            // Configuration failure closes the session and reports UNKNOWN against the device. No
            // retry starts here, so recovery depends on native code or the watchdog.
            public final void onConfigureFailed(@NonNull CameraCaptureSession session) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                }
                session.close();
                reportCameraErrorIfCurrent(openToken, CAMERA_ERROR_UNKNOWN);
            }
        };
        // Checked again after the builder and callbacks were made, because teardown may have
        // started meanwhile. Nothing is created for a camera being closed.
        if (cameraClosing) {
            logCameraDebug("CAM_DBG", "capture session creation skipped after builder: camera closing");
            return;
        }
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(surface);
        try {
            device.createCaptureSession(surfaces, stateCallback, resolveHandler(handler));
        } catch (CameraAccessException | IllegalStateException ex) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
            reportCameraErrorIfCurrent(openToken, CAMERA_ERROR_UNKNOWN);
        }
    }

    /**
     * Passes the handler only when its looper thread is still alive. Otherwise camera2 receives
     * null and delivers callbacks on the calling thread's looper.
     */
    private Handler resolveHandler(Handler handler) {
        if (handler == null) {
            return null;
        }
        Looper looper = handler.getLooper();
        if (looper == null) {
            return null;
        }
        Thread thread = looper.getThread();
        return thread != null && thread.isAlive() ? handler : null;
    }

    // ===========  CAMERA SETUP VARIABLES END ===========

    public final String getAppDir() {
        // Requires an attached activity. Both directory getters use its internal storage.
        return mainActivity.getFilesDir().getAbsolutePath();
    }

    public final String getNoBackupAppDir() {
        return mainActivity.getNoBackupFilesDir().getAbsolutePath();
    }

    /**
     * Field of view from the last initialization, or 0 before any camera was examined.
     */
    public final double getFoV() {
        return fov;
    }

    public final long getRotation() {
        return rotation;
    }

    public final long getSensitivity() {
        return currentSensitivity;
    }

    public final long getExposureTime() {
        return currentExposureTime;
    }

    public final String getColorCorrection() {
        return colorCorrection;
    }

    /**
     * Receives native events forwarded by HandleEvent. When it is null, events are dropped.
     */
    private ShenAIAndroidSDK.EventCallback eventCallback;
    private int retryCount = 0;
    /**
     * Main-looper handler of the current retry chain. It is null when no chain is running, which
     * also stops any runnable still trying to reschedule itself.
     */
    private Handler retryHandler;
    private boolean retryFrontCamera;
    /**
     * Facing of the latest request. The watchdog reuses it to reopen the same side.
     */
    private boolean lastCameraRequestFront = true;
    /**
     * True from SetupCamera until DeinitializeCamera. Surface and permission recovery only start
     * retry chains while it is set.
     */
    private boolean cameraRequestedEnabled = false;
    private boolean cameraPermissionAutoRetryEnabled = false;
    /**
     * Set between openCamera and the first device callback. initializeCamera refuses to start a
     * second open while it is set.
     */
    private boolean cameraOpenInProgress = false;
    /**
     * Marks a setup that has not yet reached onOpened. While set, repeated initializeCamera calls
     * keep the same request token.
     */
    private boolean cameraSetupRequested = false;
    private boolean awaitingCameraPermissionResult = false;
    private long cameraPermissionRequestRealtimeMs = 0;
    private boolean cameraPermissionSettingsPromptShowing = false;
    private long cameraPermissionSettingsPromptRealtimeMs = 0;
    private int lastReportedCameraErrorCode = NO_REPORTED_CAMERA_ERROR;

    // ===========  SDK RECEIVE CALLS FROM NATIVE START ===========

    public static void HandleEvent(int eventId) {
        if (SDK_INSTANCE != null && SDK_INSTANCE.eventCallback != null) {
            ShenAIAndroidSDK.Event event = ShenAIAndroidSDK.Event.values()[eventId];
            SDK_INSTANCE.eventCallback.onEvent(event);
        }
    }

    public static String GetAppSpecificDirectory() {
        return SDK_INSTANCE.mainActivity.getFilesDir().getAbsolutePath();
    }

    public static String GetNoBackupDirectory() {
        return SDK_INSTANCE.mainActivity.getNoBackupFilesDir().getAbsolutePath();
    }

    /**
     * Returns the AES key stored under the alias, generating a 256-bit GCM key for encryption and
     * decryption when none exists. The key stays inside the Android Keystore. A failure to load
     * the keystore is rethrown as a GeneralSecurityException, so callers handle a single exception
     * type.
     */
    private static SecretKey getOrCreateLicenseStorageKey() throws GeneralSecurityException {
        synchronized (LICENSE_STORAGE_KEY_LOCK) {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            try {
                keyStore.load(null);
            } catch (IOException | CertificateException e) {
                throw new GeneralSecurityException("Unable to load Android Keystore", e);
            }
            Key existingKey = keyStore.getKey(LICENSE_STORAGE_KEY_ALIAS, null);
            if (existingKey instanceof SecretKey) {
                return (SecretKey) existingKey;
            }

            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    LICENSE_STORAGE_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();
            generator.init(spec);
            return generator.generateKey();
        }
    }

    /**
     * Encrypts with a fresh IV chosen by the cipher and binds the version byte as AAD. The layout
     * is version, IV length, IV, then ciphertext with a 16-byte tag. Example: 100 bytes of
     * plaintext give 1 + 1 + 12 + 116 = 130 bytes. Any failure, or an IV of unexpected length,
     * returns null.
     */
    public static byte[] ProtectLicenseStorageBlob(byte[] plaintext) {
        if (plaintext == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(LICENSE_STORAGE_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateLicenseStorageKey());
            byte[] iv = cipher.getIV();
            if (iv == null || iv.length != LICENSE_STORAGE_IV_BYTES) {
                return null;
            }
            cipher.updateAAD(new byte[]{LICENSE_STORAGE_FORMAT_VERSION});
            byte[] ciphertext = cipher.doFinal(plaintext);
            ByteBuffer protectedBlob = ByteBuffer.allocate(2 + iv.length + ciphertext.length);
            protectedBlob.put(LICENSE_STORAGE_FORMAT_VERSION);
            protectedBlob.put((byte) iv.length);
            protectedBlob.put(iv);
            protectedBlob.put(ciphertext);
            return protectedBlob.array();
        } catch (GeneralSecurityException | RuntimeException e) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
            return null;
        }
    }

    /**
     * Reverses ProvideLicenseStorageBlob's layout. Blobs shorter than 30 bytes (2 header bytes, a
     * 12-byte IV and a 16-byte tag) are rejected before parsing, as is a wrong version or IV
     * length. Tampering, or a key that was regenerated, fails tag verification and yields null.
     */
    public static byte[] UnprotectLicenseStorageBlob(byte[] protectedBlob) {
        if (protectedBlob == null || protectedBlob.length < 2 + LICENSE_STORAGE_IV_BYTES + LICENSE_STORAGE_TAG_BITS / Byte.SIZE) {
            return null;
        }
        try {
            ByteBuffer blob = ByteBuffer.wrap(protectedBlob);
            byte version = blob.get();
            int ivLength = Byte.toUnsignedInt(blob.get());
            if (version != LICENSE_STORAGE_FORMAT_VERSION || ivLength != LICENSE_STORAGE_IV_BYTES) {
                return null;
            }
            if (blob.remaining() <= ivLength) {
                return null;
            }
            byte[] iv = new byte[ivLength];
            blob.get(iv);
            byte[] ciphertext = new byte[blob.remaining()];
            blob.get(ciphertext);

            Cipher cipher = Cipher.getInstance(LICENSE_STORAGE_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateLicenseStorageKey(), new GCMParameterSpec(LICENSE_STORAGE_TAG_BITS, iv));
            cipher.updateAAD(new byte[]{version});
            return cipher.doFinal(ciphertext);
        } catch (GeneralSecurityException | RuntimeException e) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
            return null;
        }
    }

    /**
     * Returns false when there is no instance, activity, text or clipboard service. Otherwise it
     * replaces the primary clip with the text.
     */
    public static boolean CopyTextToClipboard(String text) {
        if (SDK_INSTANCE == null || SDK_INSTANCE.mainActivity == null || text == null) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) SDK_INSTANCE.mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("Shen.AI diagnostics", text));
        return true;
    }

    /**
     * Only records the surface. The camera opens later, through SetupCamera or a retry chain that
     * is already waiting.
     */
    public static void ProvideSurfaceForCamera(Surface surface) {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
        }
        SDK_INSTANCE.attachCameraToSurface(surface);
    }

    /**
     * Marks the camera as wanted and remembers the facing for retries and watchdog restarts,
     * before attempting the open with recovery allowed.
     */
    public static void SetupCamera(boolean isUsingFrontCamera) {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
        }
        synchronized (SDK_INSTANCE.cameraLifecycleLock) {
            SDK_INSTANCE.cameraRequestedEnabled = true;
            SDK_INSTANCE.lastCameraRequestFront = isUsingFrontCamera;
            SDK_INSTANCE.retryFrontCamera = isUsingFrontCamera;
            SDK_INSTANCE.cameraSetupRequested = true;
        }
        SDK_INSTANCE.initializeCamera(isUsingFrontCamera, true);
    }

    /**
     * Returns "{}" when no instance exists. The values are whatever the camera thread last wrote.
     */
    public static String GetCameraExposureParameters() {
        if (SDK_INSTANCE == null) {
            return "{}";
        }
        return SDK_INSTANCE.getExposureParametersJson();
    }

    public static long GetCameraSensitivity() {
        return SDK_INSTANCE.currentSensitivity;
    }

    public static long GetCameraExposureTime() {
        return SDK_INSTANCE.currentExposureTime;
    }

    public static void LockCamera() {
        SDK_INSTANCE.lockCamera(true);
    }

    public static void UnlockCamera() {
        SDK_INSTANCE.lockCamera(false);
    }

    /**
     * Blocks the calling thread for up to timeoutMs, waiting for convergence.
     */
    public static boolean TryLockCamera(long timeoutMs) {
        return SDK_INSTANCE.tryLockCamera(timeoutMs);
    }

    public static boolean ReloadCameraParameters(long timeoutMs) {
        return SDK_INSTANCE.reloadCameraParameters(timeoutMs);
    }

    public static void SetFacePosition(float x, float y, float w, float h) {
        SDK_INSTANCE.setFacePosition(x, y, w, h);
    }

    public static boolean ChangeCameraParameters(int sensitivity, long exposureTime) {
        return SDK_INSTANCE.changeCameraParameters(sensitivity, exposureTime);
    }

    public static String[] GetCameraCapabilities() {
        return SDK_INSTANCE.getCameraCapabilities();
    }

    public static String GetCameraHardwareLevel() {
        return SDK_INSTANCE.getCameraHardwareLevel();
    }

    /**
     * Clears the wanted flag before tearing down, so surface or permission paths running at the
     * same time do not start a new retry chain.
     */
    public static void DeinitializeCamera() {
        if (SDK_INSTANCE == null) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            }
            return;
        }
        synchronized (SDK_INSTANCE.cameraLifecycleLock) {
            SDK_INSTANCE.cameraRequestedEnabled = false;
        }
        SDK_INSTANCE.deinitializeCamera();
    }

// ===========  SDK RECEIVE CALLS FROM NATIVE END ===========


    // ===========  SDK PROVIDE CALLS TO NATIVE START ===========

    public static double GetFoV() {
        return SDK_INSTANCE.getFoV();
    }

    public static long GetRotation() {
        return SDK_INSTANCE.getRotation();
    }

    public static Activity GetActivity() {
        return SDK_INSTANCE.mainActivity;
    }

    /**
     * Clamps to the enum range. Example: -3 becomes DEBUG and 9 becomes ERROR.
     */
    public static void SetLoggingLevel(int level) {
        level = Math.max(0, Math.min(level, ShenaiLoggingLevel.values().length - 1));
        loggingLevel = ShenaiLoggingLevel.values()[level];
    }

    /**
     * Launched as a new task with the browsable category, so the link opens in an app that handles
     * web content.
     */
    public static void OpenUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SDK_INSTANCE.mainActivity.startActivity(i);
    }

    /**
     * On the UI thread, it writes the bytes to a cache subdirectory, overwriting any earlier file.
     * Only the last path component of fileName is used, so "a/b.pdf" is stored as "b.pdf" inside
     * that directory. The file is then shared as a PDF through a FileProvider authority made of
     * the package name plus a fixed suffix, with read access granted. Any failure is swallowed.
     */
    public static void OpenDocument(String fileName, byte[] documentBytes) {
        final Activity activity = SDK_INSTANCE != null ? SDK_INSTANCE.mainActivity : null;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                String documentName = new File(fileName).getName();
                File documentDirectory = new File(activity.getCacheDir(), "shenai-instructions");
                if (!documentDirectory.exists() && !documentDirectory.mkdirs()) {
                    throw new IllegalStateException("Could not create the instruction document directory");
                }
                File document = new File(documentDirectory, documentName);
                try (FileOutputStream output = new FileOutputStream(document, false)) {
                    output.write(documentBytes);
                }
                Uri documentUri = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".shenai-sdk.documents",
                        document
                );
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(documentUri, "application/pdf");
                intent.setClipData(ClipData.newRawUri("Shen.AI Clinical instructions", documentUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
            }
        });
    }

    /**
     * Finishes every activity in the task on API 16 and above, and falls back to finishing only
     * the attached activity.
     */
    public static void ExitApp() {
        final Activity activity = SDK_INSTANCE.mainActivity;
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    activity.finishAffinity();
                } else {
                    activity.finish();
                }
            } catch (Exception e) {
                activity.finish();
            }
        });
    }

    // ===========  SDK PROVIDE CALLS TO NATIVE END ===========

    public final void attachCameraToSurface(Surface surface) {
        Surface activeSurface = surface != null && surface.isValid() ? surface : null;
        synchronized (cameraLifecycleLock) {
            if (activeSurface != null) {
                if (cameraSurface == activeSurface) {
                    return;
                }
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
                cameraSurface = activeSurface;
                return;
            }
            if (cameraSurface != null && !cameraSurface.isValid()) {
                cameraSurface = null;
            }
        }
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
        }
    }

    /**
     * Reads the auto-retry meta-data before taking the lock. If the camera currently wants the
     * screen on, the flag is reapplied, which moves it to the new activity.
     */
    public final void attachToActivity(Activity activity) {
        boolean autoRetryEnabled = readCameraPermissionAutoRetryMetaData(activity);
        final boolean shouldKeepScreenOn;
        synchronized (cameraLifecycleLock) {
            mainActivity = activity;
            cameraPermissionAutoRetryEnabled = autoRetryEnabled;
            shouldKeepScreenOn = cameraKeepScreenOn;
        }
        if (shouldKeepScreenOn) {
            setKeepScreenOnForCamera(true);
        }
    }

    /**
     * Meters exposure on the face: the box, given as fractions of the frame, is mapped onto the
     * sensor's active array as the one AE region, and the repeating request is sent again.
     * Nothing is sent when no live session exists.
     */
    public final void setFacePosition(float faceLeft, float faceTop, float faceWidth, float faceHeight) {
        final CaptureRequest.Builder requestBuilder;
        final CameraCaptureSession session;
        final Handler handler;
        synchronized (cameraLifecycleLock) {
            if (cameraClosing || cameraSurface == null || cameraDevice == null
                    || cameraCaptureSession == null || captureRequestBuilder == null) {
                return;
            }
            // Example: an active array at (0,0) of size 4000×3000, with face (0.25, 0.2, 0.5,
            // 0.5), gives a region at x=1000, y=600 with width 2000 and height 1500, at maximum
            // weight.
            MeteringRectangle faceRegion = new MeteringRectangle(
                    activeArraySize.left + Math.round(faceLeft * activeArraySize.width()),
                    activeArraySize.top + Math.round(faceTop * activeArraySize.height()),
                    Math.round(faceWidth * activeArraySize.width()),
                    Math.round(faceHeight * activeArraySize.height()),
                    MeteringRectangle.METERING_WEIGHT_MAX);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{faceRegion});
            requestBuilder = captureRequestBuilder;
            session = cameraCaptureSession;
            handler = cameraThreadHandler;
        }
        try {
            session.setRepeatingRequest(requestBuilder.build(),
                    captureCallback, resolveHandler(handler));
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
        }
    }

    /**
     * Names come out in enum declaration order, the order in which EnumSet iterates. They reflect
     * the last camera initialized.
     */
    public final String[] getCameraCapabilities() {
        List<String> capabilitiesList = new ArrayList<>();
        for (CameraCapabilities capability : cameraCapabilities) {
            capabilitiesList.add(capability.name());
        }
        return capabilitiesList.toArray(new String[0]);
    }

    public final String getCameraHardwareLevel() {
        return cameraHardwareLevel.name();
    }

    /**
     * Public form, with the single in-use recovery retry enabled.
     */
    public final double initializeCamera(boolean isUsingFrontCamera) {
        return initializeCamera(isUsingFrontCamera, true);
    }

    public final void lockCamera() {
        lockCamera(true);
    }

    /**
     * Waits up to the timeout for a frame reporting both AE and AWB converged, then locks them. It
     * returns false without changing anything when the timeout expires first.
     */
    public final boolean tryLockCamera(long timeout) {
        // Wait for the "converged" condition variable to open
        boolean converged = cameraParametersConvergedCV.block(timeout);

        if (converged) {
            // If converged, proceed to lock the camera
            lockCamera(true);
            return true;
        } else {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            }
            return false;
        }
    }

    public final void unlockCamera() {
        lockCamera(false);
    }

    /**
     * Unlocks so AE and AWB can re-adapt, then waits for convergence. If the wait times out, it
     * locks anyway at whatever values are current and returns false, so exposure is held fixed
     * either way.
     */
    public final boolean reloadCameraParameters(long timeout) {
        lockCamera(false);

        if (tryLockCamera(timeout)) {
            return true;
        } else {
            lockCamera(true);
            return false;
        }
    }

    /**
     * Mode switches to MANUAL before the checks, even when the call then returns false. The values
     * must lie within the sensor's ranges. Example: ISO range 100..3200 and a request for 50
     * returns false. On success AE is turned off and frame duration is fixed at 33,333,000 ns,
     * about 30 frames per second. It returns true once the builder is updated, even if sending
     * fails.
     */
    public final boolean changeCameraParameters(int newSensitivity, long newExposureTime) {
        final CaptureRequest.Builder builderRef;
        final CameraCaptureSession sessionRef;
        final Handler handlerRef;
        synchronized (cameraLifecycleLock) {
            if (cameraMode != CameraMode.MANUAL) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
                cameraMode = CameraMode.MANUAL;
            }

            if (cameraClosing || captureRequestBuilder == null
                    || cameraCaptureSession == null) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                }
                return false;
            }

            if (sensitivityRange == null || exposureTimeRange == null) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                }
                return false;
            }

            if (newSensitivity < sensitivityRange.getLower()
                    || newSensitivity > sensitivityRange.getUpper()) {
                return false;
            }

            if (newExposureTime < exposureTimeRange.getLower()
                    || newExposureTime > exposureTimeRange.getUpper()) {
                return false;
            }

            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, newSensitivity);
            captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, newExposureTime);
            captureRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, 33333000L);

            if (newSensitivity != currentSensitivity) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
            }

            if (newExposureTime != currentExposureTime) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                }
            }
            builderRef = captureRequestBuilder;
            sessionRef = cameraCaptureSession;
            handlerRef = cameraThreadHandler;
        }
        try {
            sessionRef.setRepeatingRequest(builderRef.build(), captureCallback,
                    resolveHandler(handlerRef));
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
            }
        }
        return true;
    }

    /**
     * Under the lock: marks teardown, disables the watchdog, and advances both active tokens so
     * every callback from the old request, device or session is stale. It detaches all state and
     * arms a close latch for the old device. Outside the lock, it closes session and device, waits
     * up to 1.5 s for the close acknowledgement, and then cancels retries. The camera thread is
     * kept for reuse.
     */
    public void deinitializeCamera() {
        final Handler handlerSnapshot;
        final CameraCaptureSession sessionSnapshot;
        final CameraDevice deviceSnapshot;
        final Handler retrySnapshot;
        final CountDownLatch closeLatch;
        synchronized (cameraLifecycleLock) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.DEBUG.ordinal()) {
            }

            int previousDeviceToken = activeCameraDeviceToken;
            cameraClosing = true;
            lastFrameRealtimeMs = 0;
            activeCameraRequestToken = cameraRequestToken.incrementAndGet();
            activeCameraDeviceToken = cameraSessionToken.incrementAndGet();
            handlerSnapshot = cameraThreadHandler;
            cameraThreadHandler = null;
            sessionSnapshot = cameraCaptureSession;
            cameraCaptureSession = null;
            deviceSnapshot = cameraDevice;
            cameraDevice = null;
            cameraOpenInProgress = false;
            cameraSetupRequested = false;
            captureRequestBuilder = null;
            captureCallback = null;
            retrySnapshot = retryHandler;
            retryHandler = null;
            if (deviceSnapshot != null) {
                pendingCameraCloseLatch = new CountDownLatch(1);
                pendingCameraCloseToken = previousDeviceToken;
            } else {
                pendingCameraCloseLatch = null;
                pendingCameraCloseToken = 0;
            }
            closeLatch = pendingCameraCloseLatch;
            logCameraDebug("CAM_DBG", "deinitializing camera");
            if (cameraSurface != null && !cameraSurface.isValid()) {
                logCameraDebug("CAM_DBG", "releasing invalid camera surface");
                cameraSurface = null;
            }
        }
        setKeepScreenOnForCamera(false);

        if (handlerSnapshot != null) {
            handlerSnapshot.removeCallbacks(captureWatchdogRunnable);
            handlerSnapshot.removeCallbacksAndMessages(null);
        }
        if (sessionSnapshot != null) {
            sessionSnapshot.close();
        }
        if (deviceSnapshot != null) {
            deviceSnapshot.close();
        }
        if (closeLatch != null) {
            try {
                // If the thread is interrupted, the interrupt flag is restored and teardown
                // continues, so state is still reset.
                closeLatch.await(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The latch is detached only if it is still this one. A close callback may already
            // have detached it, or a newer teardown may have installed its own.
            synchronized (cameraLifecycleLock) {
                if (pendingCameraCloseLatch == closeLatch) {
                    pendingCameraCloseLatch = null;
                    pendingCameraCloseToken = 0;
                }
            }
        }

        if (retrySnapshot != null) {
            retrySnapshot.removeCallbacksAndMessages(null);
        }

        // Teardown is marked finished only after the wait. initializeCamera calls made during
        // teardown are ignored instead of racing the close.
        synchronized (cameraLifecycleLock) {
            cameraClosing = false;
            cameraThreadHandler = null;
        }
    }

    public final void dispose() {
    }

    // ===========  SDK INTERNAL START ===========

    public final void setEventCallback(ShenAIAndroidSDK.EventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    // ===========  SDK INTERNAL END ===========
}
