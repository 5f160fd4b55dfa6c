/*
 * Exposes a native measurement library to Java through one facade: nearly every public method is a
 * native call, and the nested enums and classes are the value types those calls take and return.
 * The constructor loads the native library, so a native method can run only once an instance
 * exists. initialize attaches the Activity through getSdkInstance(), forwards an optional event
 * callback, and then passes the key, secret and settings to native code. The only state held on
 * the Java side is the shenaiSdk reference. A few Java wrappers fill in default arguments or adapt
 * callback shapes; readBpMonitorPhoto, for example, turns a flat native callback into either a
 * CuffReading or a CuffReadingIssue.
 */
package ai.peldaria.shenai_sdk;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The nested classes that are not static, such as InitializationSettings, Heartbeat and
 * RisksFactors, each need an enclosing instance, so Java code creates them as sdk.new
 * RisksFactors(). The enums, CuffReading and FrameMetadata need no enclosing instance.
 */
public class ShenAIAndroidSDK {

    /**
     * error is nullable, so every handler must accept a null argument.
     */
    public interface SendResultFhirObservationCallback {
        void onComplete(@Nullable String error);
    }

    /**
     * Set by attachToActivity during initialize, or lazily by setEventCallback, and null until one
     * of them runs.
     */
    private ShenaiSdkAndroid shenaiSdk;

    /**
     * The library is loaded here, before any native method can be called on this instance; without
     * it none of the native declarations below would resolve. If loading fails, System.loadLibrary
     * throws UnsatisfiedLinkError and no instance is created.
     */
    public ShenAIAndroidSDK() {
        System.loadLibrary("ShenaiSDK");
    }

    /**
     * initializeNative returns this value, and every initialize overload passes it through
     * unchanged.
     */
    public enum InitializationResult {
        OK,
        INVALID_API_KEY,
        CONNECTION_ERROR,
        INVALID,
    }

    /**
     * Runs first in initialize, so shenaiSdk is non-null before the callback step dereferences it.
     * The field is reassigned even if setEventCallback already filled it.
     */
    private void attachToActivity(Activity activity) {
        shenaiSdk = ShenaiSdkAndroid.getSdkInstance();
        shenaiSdk.attachToActivity(activity);
    }

    /**
     * On the Java side, only the settings' eventCallback field is read before this call; any other
     * field is read, if at all, by native code.
     */
    private native InitializationResult initializeNative(String apiKey, String apiSecret, InitializationSettings initializationSettings);

    /**
     * Passes an empty string as the secret and the settings from getDefaultInitializationSettings,
     * which works because the constructor has already loaded the library.
     */
    public final InitializationResult initialize(Activity activity, String apiKey) {
        return initialize(activity, apiKey, "", getDefaultInitializationSettings());
    }

    /**
     * Same as the two-argument form, but the caller supplies the secret.
     */
    public final InitializationResult initialize(Activity activity, String apiKey, String apiSecret) {
        return initialize(activity, apiKey, apiSecret, getDefaultInitializationSettings());
    }

    public final InitializationResult initialize(Activity activity, String apiKey, String apiSecret, InitializationSettings initializationSettings) {
        // Must come first: the callback step below calls a method on shenaiSdk, which would throw
        // a NullPointerException if it were still null.
        attachToActivity(activity);
        // A null callback is skipped, so this call does not clear a callback registered earlier
        // through setEventCallback.
        if (initializationSettings.eventCallback != null) {
            shenaiSdk.setEventCallback(initializationSettings.eventCallback);
        }
        return initializeNative(apiKey, apiSecret, initializationSettings);
    }

    /**
     * Safe to call before initialize because it fetches the instance itself when shenaiSdk is
     * still null, so registering a callback early does not throw a NullPointerException.
     */
    public final void setEventCallback(EventCallback eventCallback) {
        if (shenaiSdk == null) {
            shenaiSdk = ShenaiSdkAndroid.getSdkInstance();
        }
        shenaiSdk.setEventCallback(eventCallback);
    }

    /**
     * The two- and three-argument initialize overloads take their settings from this call.
     */
    public native InitializationSettings getDefaultInitializationSettings();

    public native void deinitialize();

    public native boolean isInitialized();

    public native void setOperatingMode(OperatingMode operatingMode);

    public native OperatingMode getOperatingMode();

    public native void startMeasurement();

    public native void stopMeasurement();

    public native void resetMeasurementSession();

    public native CalibrationState getCalibrationState();

    /**
     * Private bridge whose callback receives only primitives and a string; readBpMonitorPhoto
     * supplies that callback and converts its arguments.
     */
    private native void readBpMonitorPhotoNative(byte[] imageData, String imageFormat,
            NativeReadBpMonitorPhotoCallback callback);

    /**
     * Translates the native result so that the caller's callback gets exactly one non-null
     * argument: either a CuffReadingIssue or a CuffReading, never both.
     */
    public final void readBpMonitorPhoto(byte[] imageData, String imageFormat,
            ReadBpMonitorPhotoCallback callback) {
        readBpMonitorPhotoNative(imageData, imageFormat,
                new NativeReadBpMonitorPhotoCallback() {
                    @Override
                    public void onComplete(int systolicMmhg, int diastolicMmhg, int pulseBpm,
                                           boolean hasPulseBpm, String issue) {
                        // A non-empty issue takes precedence over the numbers, while null and ""
                        // both count as no issue. The string must match a CuffReadingIssue
                        // constant name exactly, because Enum.valueOf throws
                        // IllegalArgumentException otherwise.
                        if (issue != null && !issue.isEmpty()) {
                            callback.onComplete(null, CuffReadingIssue.valueOf(issue));
                            return;
                        }
                        CuffReading reading = new CuffReading();
                        reading.systolicMmhg = systolicMmhg;
                        reading.diastolicMmhg = diastolicMmhg;
                        // hasPulseBpm decides whether pulseBpm is kept. For example, native
                        // arguments (120, 80, 0, false, "") yield a 120/80 reading with pulseBpm
                        // null, while (120, 80, 72, true, null) keep a pulse of 72.
                        reading.pulseBpm = hasPulseBpm ? pulseBpm : null;
                        callback.onComplete(reading, null);
                    }
                });
    }

    /**
     * pulseBpm is a boxed, nullable Integer, so a reading without a pulse is passed as null rather
     * than a number.
     */
    public native void submitCalibrationReading(
            int systolicMmhg,
            int diastolicMmhg,
            @Nullable Integer pulseBpm,
            SubmitCalibrationReadingCallback callback);

    public native void setPrecisionMode(PrecisionMode precisionMode);

    public native PrecisionMode getPrecisionMode();

    /**
     * Takes a primitive double, whereas InitializationSettings.relaxedModeConfidenceThreshold is a
     * boxed Double that stays null unless set.
     */
    public native void setRelaxedModeConfidenceThreshold(double confidenceThreshold);

    public native double getRelaxedModeConfidenceThreshold();

    public native void setApplyPrecisionModeToBloodPressure(boolean apply);

    public native boolean getApplyPrecisionModeToBloodPressure();

    /**
     * Both condition lists travel as arrays through these setters and getters, while
     * InitializationSettings carries them as Lists.
     */
    public native void setBlockingMeasurementConditions(MeasurementEnvironmentCondition[] conditions);

    public native MeasurementEnvironmentCondition[] getBlockingMeasurementConditions();

    public native void setWarningMeasurementConditions(MeasurementEnvironmentCondition[] conditions);

    public native MeasurementEnvironmentCondition[] getWarningMeasurementConditions();

    public native @Nullable MeasurementEnvironmentCondition getCurrentViolatedMeasurementEnvironmentCondition();

    public native void setMeasurementPreset(MeasurementPreset measurementPreset);

    /**
     * The two offsets are set together in one call but read back through separate getters.
     */
    public native void setBpCalibrationOffset(double sbpOffset, double dbpOffset);

    public native double getSbpCalibrationOffset();

    public native double getDbpCalibrationOffset();

    public native void setCustomMeasurementConfig(CustomMeasurementConfig customMeasurementConfig);

    public native MeasurementPreset getMeasurementPreset();

    public native void setCameraMode(CameraMode cameraMode);

    public native CameraMode getCameraMode();

    public native @Nullable CameraError getLastCameraError();

    /**
     * metadata is nullable; FrameMetadata gives each of its fields either a default or a nullable
     * type.
     */
    public native boolean handleNextFrame(byte[] frame, int width, int height,
                                          @Nullable FrameMetadata metadata);

    public native long getLastProcessedFrameId();

    public native void setScreen(Screen screen);

    public native Screen getScreen();

    public native float getRequiredModelsDownloadProgressPercentage();

    public native float getMeasurementProgressPercentage();

    public native void setShowUserInterface(boolean showUserInterface);

    public native boolean getShowUserInterface();

    public native void setShowFacePositioningOverlay(boolean showFacePositioningOverlay);

    public native boolean getShowFacePositioningOverlay();

    public native void setShowVisualWarnings(boolean showVisualWarnings);

    public native boolean getShowVisualWarnings();

    public native void setEnableCameraSwap(boolean enableCameraSwap);

    public native boolean getEnableCameraSwap();

    public native void setShowFaceMask(boolean showFaceMask);

    public native boolean getShowFaceMask();

    public native void setShowBloodFlow(boolean showBloodFlow);

    public native boolean getShowBloodFlow();

    public native void setIncludeTimestampInPdf(boolean includeTimestampInPdf);

    public native boolean getIncludeTimestampInPdf();

    public native void setPdfEmailSubject(String subject);

    public native void setPdfEmailBody(String body);

    public native void setShowStartStopButton(boolean showStartStopButton);

    public native boolean getShowStartStopButton();

    public native void setEnableMeasurementsDashboard(boolean enable);

    public native boolean getEnableMeasurementsDashboard();

    public native void setShowInfoButton(boolean showInfoButton);

    public native boolean getShowInfoButton();

    public native boolean getShowDisclaimer();

    public native boolean setEnableStartAfterSuccess(boolean enableStartAfterSuccess);

    public native boolean getEnableStartAfterSuccess();

    public native void setCustomColorTheme(CustomColorTheme customColorTheme);

    public native FaceState getFaceState();

    public native NormalizedFaceBbox getNormalizedFaceBbox();

    public native MeasurementState getMeasurementState();

    public native boolean isReadyToStartMeasurement();

    public native boolean areRequiredModelsDownloaded();

    public native int getHeartRate10s();

    public native int getHeartRate4s();

    /**
     * secondsOrNull is a boxed Float so that null can be passed; the no-argument overload below
     * does exactly that.
     */
    public native Heartbeat[] getRealtimeHeartbeats(@Nullable Float secondsOrNull);

    public final Heartbeat[] getRealtimeHeartbeats() {
        return getRealtimeHeartbeats(null);
    }

    public native MeasurementResults getRealtimeMetrics(float durationSeconds);

    public native MeasurementResults getMeasurementResults();

    public native MeasurementResultsHistory getMeasurementResultsHistory();

    public native void setRecordingEnabled(boolean recordingEnabled);

    public native boolean getRecordingEnabled();

    /**
     * Takes a nullable Double, so null can be sent in place of a rate.
     */
    public native void setExternalExerciseTargetBreathingRate(
            @Nullable Double targetBreathingRateBpm);

    public native float getTotalBadSignalSeconds();

    public native float getCurrentSignalQualityMetric();

    public native byte[] getSignalQualityMapPng();

    public native byte[] getFaceTexturePng();

    public native double[] getFullPpgSignal();

    public native void openMeasurementResultsPdfInBrowser();

    public native void sendMeasurementResultsPdfToEmail(String emailAddress);

    /**
     * Returns nothing, so any URL has to be read separately through getMeasurementResultsPdfUrl.
     */
    public native void requestMeasurementResultsPdfUrl();

    public native String getMeasurementResultsPdfUrl();

    public native void requestMeasurementResultsPdfBytes();

    public native @Nullable byte[] getMeasurementResultsPdfBytes();

    public native String getTraceID();

    public native String getMeasurementID();

    public native void setLanguage(String language);

    public native RisksFactors getHealthRisksFactors();

    public native void clearHealthRisksFactors();

    public native HealthRisks getHealthRisks();

    /**
     * This method and the three after it take a RisksFactors argument, unlike getHealthRisks,
     * which takes none.
     */
    public native HealthRisks computeHealthRisks(RisksFactors newFactors);

    public native HealthRisks getMaximalHealthRisks(RisksFactors currentFactors);

    public native HealthRisks getMinimalHealthRisks(RisksFactors currentFactors);

    public native HealthRisks getReferenceHealthRisks(RisksFactors currentFactors);

    public native String getResultAsFhirObservation();

    /**
     * callback is nullable; the one-argument overload below passes null, so a caller using it
     * receives no completion call.
     */
    public native void sendResultFhirObservation(String apiAddress, @Nullable SendResultFhirObservationCallback callback);

    public final void sendResultFhirObservation(String apiAddress) {
        sendResultFhirObservation(apiAddress, null);
    }

    /**
     * An inner class, so each instance needs an enclosing outer instance; it is also the element
     * type of MeasurementResults.heartbeats.
     */
    public class Heartbeat {
        public float startLocationSec;
        public float endLocationSec;
        public float durationMs;
    }

    /**
     * valueOf matches these names against the issue string from native code, so renaming a
     * constant changes which strings are accepted.
     */
    public enum CuffReadingIssue {
        INVALID_IMAGE,
        SERVICE_UNAVAILABLE,
        ANALYSIS_FAILED,
        VALUES_NOT_FOUND,
        INVALID_MONITOR_COUNT,
        INVALID_SYSTOLIC,
        INVALID_DIASTOLIC,
        INVALID_PULSE,
        INVALID_PRESSURE_RELATION,
    }

    /**
     * Static, so it can be built without an enclosing instance; pulseBpm stays null when the
     * native side reports no pulse.
     */
    public static class CuffReading {
        public int systolicMmhg;
        public int diastolicMmhg;
        public @Nullable Integer pulseBpm;
    }

    /**
     * readBpMonitorPhoto calls this with exactly one non-null argument.
     */
    public interface ReadBpMonitorPhotoCallback {
        void onComplete(@Nullable CuffReading result, @Nullable CuffReadingIssue error);
    }

    /**
     * Native-facing form: pulseBpm counts only when hasPulseBpm is true, and a non-empty issue
     * overrides all of the numbers.
     */
    public interface NativeReadBpMonitorPhotoCallback {
        void onComplete(int systolicMmhg, int diastolicMmhg, int pulseBpm,
                        boolean hasPulseBpm, String issue);
    }

    public enum Event {
        START_BUTTON_CLICKED,
        STOP_BUTTON_CLICKED,
        MEASUREMENT_FINISHED,
        USER_FLOW_FINISHED,
        SCREEN_CHANGED,
    }

    /**
     * Can be registered through setEventCallback or through InitializationSettings.eventCallback;
     * initialize forwards the latter only when it is non-null.
     */
    public interface EventCallback {
        void onEvent(Event event);
    }

    /**
     * Passed whole to initializeNative. The field initializers below apply to instances created
     * with new from Java.
     */
    public class InitializationSettings {
        public PrecisionMode precisionMode = PrecisionMode.STRICT;
        public OperatingMode operatingMode = OperatingMode.POSITIONING;
        public MeasurementPreset measurementPreset = MeasurementPreset.ONE_MINUTE_BETA_METRICS;
        /**
         * A boxed Double with no initializer, so it is null unless set, unlike the primitive
         * fields around it.
         */
        public @Nullable Double relaxedModeConfidenceThreshold;
        public boolean localMemoryEnabled = true;
        public boolean showUserInterface = true;
        public boolean showFacePositioningOverlay = true;
        public boolean showVisualWarnings = true;
        public boolean enableCameraSwap = true;
        public boolean showFaceMask = true;
        public boolean showBloodFlow = true;
        public boolean hideShenaiLogo = true;
        public boolean includeTimestampInPdf = true;
        /**
         * pdfEmailSubject and pdfEmailBody have no initializer, so they start as null.
         */
        public String pdfEmailSubject;
        public String pdfEmailBody;
        public boolean enableStartAfterSuccess = true;
        public boolean enableSummaryScreen = true;
        public boolean showResultsFinishButton = true;
        public boolean enableHealthRisks = true;
        public boolean showHealthIndicesFinishButton = true;
        public boolean saveHealthRisksFactors = true;
        public boolean showOutOfRangeResultIndicators = true;
        public boolean showTrialMetricLabels = false;
        public boolean applyPrecisionModeToBloodPressure = false;
        public boolean enableBcg = true;
        /**
         * Written as 5 * 60, which is 300 seconds.
         */
        public double infiniteModeBufferRetentionSec = 5 * 60;
        public CameraMode cameraMode = CameraMode.FACING_USER;
        /**
         * Wrapping Arrays.asList in an ArrayList makes the list resizable, so callers can add or
         * remove conditions; the fixed-size Arrays.asList view alone would throw
         * UnsupportedOperationException on add.
         */
        public List<MeasurementEnvironmentCondition> blockingMeasurementConditions = new ArrayList<>(Arrays.asList(MeasurementEnvironmentCondition.FACE_POSITION));
        /**
         * Six warning conditions by default; GLASSES_NOT_DETECTED appears in neither default list.
         */
        public List<MeasurementEnvironmentCondition> warningMeasurementConditions = new ArrayList<>(Arrays.asList(MeasurementEnvironmentCondition.FOREHEAD_VISIBLE,
                MeasurementEnvironmentCondition.SUFFICIENT_LIGHT_LEVEL, MeasurementEnvironmentCondition.EVEN_LIGHTING, MeasurementEnvironmentCondition.NO_BACKLIGHT,
                MeasurementEnvironmentCondition.FACE_STABLE, MeasurementEnvironmentCondition.DEVICE_STABLE));
        public OnboardingMode onboardingMode = OnboardingMode.SHOW_ONCE;
        public boolean showSignalQualityIndicator = true;
        public boolean showSignalTile = true;
        public boolean showStartStopButton = true;
        public boolean showInfoButton = true;
        public boolean showDisclaimer = false;
        public boolean enableMeasurementsDashboard = true;
        public InitializationMode initializationMode = InitializationMode.MEASUREMENT;
        public UiVersion uiVersion = UiVersion.V2;
        /**
         * An empty list by default, not null.
         */
        public List<Screen> uiFlowScreens = new ArrayList<>();
        /**
         * frameWidth, frameHeight and rotation all default to 0.
         */
        public int frameWidth = 0;
        public int frameHeight = 0;
        public int rotation = 0;
        public boolean offlineProcessing = false;
        /**
         * eventCallback and risksFactors have no initializer and start as null; initialize skips a
         * null eventCallback.
         */
        public EventCallback eventCallback;
        public RisksFactors risksFactors;
    }

    public enum OnboardingMode {
        HIDDEN,
        SHOW_ONCE,
        SHOW_ALWAYS,
    }

    public enum CameraError {
        UNKNOWN,
        UNSUPPORTED_MODE,
        NO_CAMERA_DEVICE,
        PERMISSION_NOT_GRANTED,
        INVALID_DEVICE_ID,
        DEVICE_UNAVAILABLE,
    }

    public enum CameraMode {
        OFF,
        FACING_USER,
        FACING_ENVIRONMENT,
        CUSTOM_FRAMES,
    }

    /**
     * InitializationSettings defaults to ONE_MINUTE_BETA_METRICS.
     */
    public enum MeasurementPreset {
        ONE_MINUTE_HR_HRV_BR,
        ONE_MINUTE_BETA_METRICS,
        INFINITE_HR,
        INFINITE_METRICS,
        FOURTY_FIVE_SECONDS_UNVALIDATED,
        THIRTY_SECONDS_UNVALIDATED,
        CUSTOM,
        ONE_MINUTE_ALL_METRICS,
        FOURTY_FIVE_SECONDS_ALL_METRICS,
        THIRTY_SECONDS_ALL_METRICS,
        QUICK_HR_MODE,
    }

    public enum PrecisionMode {
        STRICT,
        RELAXED
    }

    public enum InitializationMode {
        MEASUREMENT,
        CALIBRATION,
        CALIBRATED_MEASUREMENT,
        FAST_CALIBRATION,
    }

    public interface SubmitCalibrationReadingCallback {
        void onComplete(boolean success);
    }

    public enum CalibrationState {
        CALIBRATED,
        NOT_CALIBRATED,
        OUTDATED,
    }

    public enum UiVersion {
        V1,
        V2,
        V3,
    }

    /**
     * InitializationSettings starts in POSITIONING.
     */
    public enum OperatingMode {
        POSITIONING,
        MEASURE,
        SYSTEM_OVERLOADED
    }

    /**
     * The same constants fill both the blocking and the warning lists;
     * getCurrentViolatedMeasurementEnvironmentCondition returns one of them or null.
     */
    public enum MeasurementEnvironmentCondition {
        FACE_POSITION,
        FOREHEAD_VISIBLE,
        GLASSES_NOT_DETECTED,
        SUFFICIENT_LIGHT_LEVEL,
        EVEN_LIGHTING,
        NO_BACKLIGHT,
        FACE_STABLE,
        DEVICE_STABLE
    }

    public enum FaceState {
        OK,
        TOO_FAR,
        TOO_CLOSE,
        NOT_CENTERED,
        NOT_VISIBLE,
        TURNED_AWAY,
        UNKNOWN,
    }

    public class NormalizedFaceBbox {
        public float x;
        public float y;
        public float width;
        public float height;
    }

    public enum Screen {
        INITIALIZATION,
        ONBOARDING,
        MEASUREMENT,
        INSTRUCTIONS,
        RESULTS,
        HEALTH_RISKS,
        HEALTH_RISKS_EDIT,
        CALIBRATION_ONBOARDING,
        CALIBRATION_FINISH,
        CALIBRATION_DATA_ENTRY,
        DISCLAIMER,
        DASHBOARD,
    }

    /**
     * Static, so it can be created without an enclosing instance before being passed to
     * handleNextFrame.
     */
    public static class FrameMetadata {
        /**
         * Capture timestamp in monotonic microseconds when available.
         */
        public long timestampUs = -1;
        /**
         * Whether the image received in handleNextFrame is mirrored in the horizontal axis.
         */
        public boolean cameraFacingUser = true;
        /**
         * Optional provider-specific camera device id.
         */
        public @Nullable Integer cameraDeviceId;
        /**
         * Optional current field-of-view (FOV) in the Y axis, measured in degrees.
         */
        public @Nullable Double cameraFieldOfViewYDegrees;
    }

    public enum MeasurementState {
        NOT_STARTED,
        WAITING_FOR_FACE,
        RUNNING_SIGNAL_SHORT,
        RUNNING_SIGNAL_GOOD,
        RUNNING_SIGNAL_BAD,
        RUNNING_SIGNAL_BAD_DEVICE_UNSTABLE,
        FINALIZING,
        FINISHED,
        FAILED
    }

    /**
     * Element type of CustomMeasurementConfig.instantMetrics and summaryMetrics.
     */
    public enum Metric {
        HEART_RATE,
        HRV_SDNN,
        BREATHING_RATE,
        SYSTOLIC_BP,
        DIASTOLIC_BP,
        CARDIAC_STRESS,
        PNS_ACTIVITY,
        CARDIAC_WORKLOAD,
        AGE,
        BMI,
        BLOOD_PRESSURE,
        BLOOD_PRESSURE_SCALE,
    }

    /**
     * Element type of CustomMeasurementConfig.healthIndices.
     */
    public enum HealthIndex {
        WELLNESS_SCORE,
        VASCULAR_AGE,
        CARDIOVASCULAR_DISEASE_RISK,
        HARD_AND_FATAL_EVENTS_RISKS,
        CARDIO_VASCULAR_RISK_SCORE,
        WAIST_TO_HEIGHT_RATIO,
        BODY_FAT_PERCENTAGE,
        BODY_ROUNDNESS_INDEX,
        A_BODY_SHAPE_INDEX,
        CONICITY_INDEX,
        BASAL_METABOLIC_RATE,
        TOTAL_DAILY_ENERGY_EXPENDITURE,
        HYPERTENSION_RISK,
        DIABETES_RISK,
        NON_ALCOHOLIC_FATTY_LIVER_DISEASE_RISK,
    }

    /**
     * Each field starts as Optional.empty(), so an option left unset can be told apart from one
     * given a value; an instance goes to setCustomMeasurementConfig.
     */
    public class CustomMeasurementConfig {
        public Optional<Float> durationSeconds = Optional.empty();
        public Optional<Boolean> infiniteMeasurement = Optional.empty();
        public Optional<List<Metric>> instantMetrics = Optional.empty();
        public Optional<List<Metric>> summaryMetrics = Optional.empty();
        public Optional<List<HealthIndex>> healthIndices = Optional.empty();
        public Optional<Float> realtimeHrPeriodSeconds = Optional.empty();
        public Optional<Float> realtimeHrvPeriodSeconds = Optional.empty();
        public Optional<Float> realtimeCardiacStressPeriodSeconds = Optional.empty();
    }

    /**
     * All six colors default to empty strings rather than null.
     */
    public class CustomColorTheme {
        public String themeColor = "";
        public String textColor = "";
        public String backgroundColor = "";
        public String tileColor = "";
        public String buttonMainColor = "";
        public String buttonSecondaryColor = "";
    }

    public enum Gender {
        MALE,
        FEMALE,
        OTHER
    }

    public enum PhysicalActivity {
        SEDENTARY,
        LIGHTLY_ACTIVE,
        MODERATELY,
        VERY_ACTIVE,
        EXTRA_ACTIVE
    }

    public enum Race {
        WHITE,
        AFRICAN_AMERICAN,
        OTHER
    }

    public enum HypertensionTreatment {
        NOT_NEEDED,
        NO,
        YES
    }

    public enum ParentalHistory {
        NONE,
        ONE,
        BOTH
    }

    public enum FamilyHistory {
        NONE,
        NONE_FIRST_DEGREE,
        FIRST_DEGREE
    }

    /**
     * Every field except country is an Optional that starts empty, while country is a plain String
     * that defaults to "". Instances go to computeHealthRisks and the three calls after it, and
     * InitializationSettings.risksFactors can hold one.
     */
    public class RisksFactors {
        public Optional<Integer> age = Optional.empty();
        public Optional<Float> cholesterol = Optional.empty();
        public Optional<Float> cholesterolHdl = Optional.empty();
        public Optional<Float> sbp = Optional.empty();
        public Optional<Float> dbp = Optional.empty();
        public Optional<Boolean> isSmoker = Optional.empty();
        public Optional<HypertensionTreatment> hypertensionTreatment = Optional.empty();
        public Optional<Boolean> hasDiabetes = Optional.empty();
        public Optional<Float> bodyHeight = Optional.empty();
        public Optional<Float> bodyWeight = Optional.empty();
        public Optional<Float> waistCircumference = Optional.empty();
        public Optional<Float> neckCircumference = Optional.empty();
        public Optional<Float> hipCircumference = Optional.empty();
        public Optional<Gender> gender = Optional.empty();
        public Optional<PhysicalActivity> physicalActivity = Optional.empty();
        public String country = "";
        public Optional<Race> race = Optional.empty();
        public Optional<ParentalHistory> parentalHypertension = Optional.empty();
        public Optional<FamilyHistory> familyDiabetes = Optional.empty();
        public Optional<Float> triglyceride = Optional.empty();
        public Optional<Float> fastingGlucose = Optional.empty();
        public Optional<Boolean> vegetableFruitDiet = Optional.empty();
        public Optional<Boolean> historyOfHighGlucose = Optional.empty();
        public Optional<Boolean> historyOfHypertension = Optional.empty();
    }

    /**
     * Created eagerly as HealthRisks.hardAndFatalEvents, so that field is never null in a
     * HealthRisks built from Java.
     */
    public class HardAndFatalEventsRisks {
        public Optional<Float> coronaryDeathEventRisk = Optional.empty();
        public Optional<Float> fatalStrokeEventRisk = Optional.empty();
        public Optional<Float> totalCVMortalityRisk = Optional.empty();
        public Optional<Float> hardCVEventRisk = Optional.empty();
    }

    /**
     * Created eagerly as HealthRisks.cvDiseases, so that field is non-null in a HealthRisks built
     * from Java.
     */
    public class CVDiseasesRisks {
        public Optional<Float> overallRisk = Optional.empty();
        public Optional<Float> coronaryHeartDiseaseRisk = Optional.empty();
        public Optional<Float> strokeRisk = Optional.empty();
        public Optional<Float> heartFailureRisk = Optional.empty();
        public Optional<Float> peripheralVascularDiseaseRisk = Optional.empty();
    }

    /**
     * Created eagerly as HealthRisks.scores; every score starts as Optional.empty().
     */
    public class RisksFactorsScores {
        public Optional<Integer> ageScore = Optional.empty();
        public Optional<Integer> sbpScore = Optional.empty();
        public Optional<Integer> smokingScore = Optional.empty();
        public Optional<Integer> diabetesScore = Optional.empty();
        public Optional<Integer> bmiScore = Optional.empty();
        public Optional<Integer> cholesterolScore = Optional.empty();
        public Optional<Integer> cholesterolHdlScore = Optional.empty();
        public Optional<Integer> totalScore = Optional.empty();
    }

    public enum NAFLDRisk {
        LOW,
        MODERATE,
        HIGH,
    }

    /**
     * HealthRisks contains optional, calculated indices & risks.
     */
    public class HealthRisks {
        /**
         * In a HealthRisks built from Java, the nested groups below are non-null objects, while
         * each scalar result starts as Optional.empty().
         */
        public Optional<Float> wellnessScore = Optional.empty();
        public HardAndFatalEventsRisks hardAndFatalEvents = new HardAndFatalEventsRisks();
        public CVDiseasesRisks cvDiseases = new CVDiseasesRisks();
        public Optional<Integer> vascularAge = Optional.empty();
        public Optional<Float> waistToHeightRatio = Optional.empty();
        public Optional<Float> bodyFatPercentage = Optional.empty();
        public Optional<Float> basalMetabolicRate = Optional.empty();
        public Optional<Float> bodyRoundnessIndex = Optional.empty();
        public Optional<Float> conicityIndex = Optional.empty();
        public Optional<Float> aBodyShapeIndex = Optional.empty();
        public Optional<Float> totalDailyEnergyExpenditure = Optional.empty();
        public RisksFactorsScores scores = new RisksFactorsScores();
        public Optional<Float> hypertensionRisk = Optional.empty();
        public Optional<Float> diabetesRisk = Optional.empty();
        public Optional<NAFLDRisk> nonAlcoholicFattyLiverDiseaseRisk = Optional.empty();
    }

    /**
     * Unlike RisksFactors and HealthRisks, the Optional fields here have no initializer, so they
     * are null rather than empty until assigned. Instances come from getRealtimeMetrics,
     * getMeasurementResults and the results history.
     */
    public class MeasurementResults {
        /**
         * hrBpm and averageSignalQuality are primitives, so they always hold a number, 0 when
         * unassigned.
         */
        public float hrBpm;
        public Optional<Float> hrvLnrmssdMs;
        public Optional<Float> hrvSdnnMs;
        public Optional<Float> stressIndex;
        public Optional<Float> parasympatheticActivity;
        public Optional<Float> brBpm;
        public Optional<Float> systolicBloodPressureMmhg;
        public Optional<Float> diastolicBloodPressureMmhg;
        public Optional<Float> cardiacWorkloadMmhgPerSec;
        public Optional<Float> ageYears;
        public Optional<Float> bmiKgPerM2;
        public Optional<BmiCategory> bmiCategory;
        public Optional<Float> weightKg;
        public Optional<Float> heightCm;
        public MeasurementQualityMetrics qualityMetrics;
        public Heartbeat[] heartbeats;
        public float averageSignalQuality;
    }

    /**
     * These Optional fields also have no initializer, so they are null until assigned;
     * MeasurementResults.qualityMetrics holds an instance.
     */
    public class MeasurementQualityMetrics {
        public Optional<Float> ppgQualityIndex;
        public Optional<Float> bcgQualityIndex;
        public Optional<Float> breathingQualityIndex;
        public Optional<Float> bloodPressureQualityIndex;
        /** Expected SBP average case error median. */
        public Optional<Float> expectedSbpMedianAbsErrorMmhg;
        /** Expected SBP worst case error P80. */
        public Optional<Float> expectedSbpP80AbsErrorMmhg;
        /** Expected SBP average case mean absolute error. */
        public Optional<Float> expectedSbpMeanAbsErrorMmhg;
        /** Expected SBP average worst samples balanced mean absolute error. */
        public Optional<Float> expectedSbpBalancedMaeMmhg;
        /** Expected DBP average case error median. */
        public Optional<Float> expectedDbpMedianAbsErrorMmhg;
        /** Expected DBP worst case error P80. */
        public Optional<Float> expectedDbpP80AbsErrorMmhg;
        /** Expected DBP average case mean absolute error. */
        public Optional<Float> expectedDbpMeanAbsErrorMmhg;
        /** Expected DBP average worst samples balanced mean absolute error. */
        public Optional<Float> expectedDbpBalancedMaeMmhg;
    }

    /**
     * Element of MeasurementResultsHistory.history, pairing one set of results with an int
     * timestamp and an isCalibration flag.
     */
    public class MeasurementResultsWithMetadata {
        public MeasurementResults measurementResults;
        public int epochTimestamp;
        public boolean isCalibration;
    }

    public class MeasurementResultsHistory {
        public MeasurementResultsWithMetadata[] history;
    }

    /**
     * Element type of MeasurementResults.bmiCategory.
     */
    public enum BmiCategory {
        UNDERWEIGHT_SEVERE,
        UNDERWEIGHT_MODERATE,
        UNDERWEIGHT_MILD,
        NORMAL,
        OVERWEIGHT,
        OBESE_CLASS_I,
        OBESE_CLASS_II,
        OBESE_CLASS_III,
    }
}
