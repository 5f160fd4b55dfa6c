/*
 * Stand-in for the native library ShenaiSDK (libShenaiSDK.so), the SDK's engine, which is not in
 * this repository. The measurement engine, its renderer and the licence service are not rebuilt:
 * this file holds only the native methods that the Java sources call, plus getLastCameraError so
 * that a host can read the camera errors that the Java side reports.
 *
 * - initializeNative stands in for the licence service, which always refuses: every key and
 *   secret gets INVALID_API_KEY and the SDK never becomes initialized.
 * - Camera mode, camera errors and facing are kept as they are told.
 * - There is no measurement, reading service or result: the calls that would need one answer so.
 * - The renderer does nothing but hand out instance ids and count the frames it is asked to draw.
 * - The receivers of the BM1000C and accelerometer bridges write one line to standard error
 *   (through Java's System.err) naming what arrived.
 */
#include <jni.h>
#include <stdio.h>

#define PKG "ai/peldaria/shenai_sdk/"
#define SDK_CLASS PKG "ShenAIAndroidSDK"

static jboolean initialized = JNI_FALSE;
static jobject cameraMode = NULL; /* global ref; NULL means OFF */
static int lastCameraError = -1;  /* ordinal of CameraError, -1 when none */
static jboolean cameraFacingFront = JNI_FALSE;

static jlong nextRendererInstance = 0;

/* One UI profile at a time: the instance it follows, its mode and the frames it counted. */
static jlong uiProfileInstance = 0;
static jint uiProfileMode = 0;
static long uiProfileFrames = 0;
static jboolean uiProfiling = JNI_FALSE;
static jboolean uiProfileReady = JNI_FALSE;

static jint ingressProfileMode = 0;
static long ingressProfileFrames = 0;
static jboolean ingressProfiling = JNI_FALSE;
static jboolean ingressProfileReady = JNI_FALSE;

static jobject enumConstant(JNIEnv *env, const char *enumClass, const char *name) {
    char signature[128];
    jclass cls = (*env)->FindClass(env, enumClass);
    if (cls == NULL) {
        return NULL;
    }
    snprintf(signature, sizeof signature, "L%s;", enumClass);
    jfieldID field = (*env)->GetStaticFieldID(env, cls, name, signature);
    return field == NULL ? NULL : (*env)->GetStaticObjectField(env, cls, field);
}

static jobject enumByOrdinal(JNIEnv *env, const char *enumClass, int ordinal) {
    char signature[128];
    jclass cls = (*env)->FindClass(env, enumClass);
    if (cls == NULL) {
        return NULL;
    }
    snprintf(signature, sizeof signature, "()[L%s;", enumClass);
    jmethodID values = (*env)->GetStaticMethodID(env, cls, "values", signature);
    jobjectArray all = (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, values);
    if (all == NULL || ordinal < 0 || ordinal >= (*env)->GetArrayLength(env, all)) {
        return NULL;
    }
    return (*env)->GetObjectArrayElement(env, all, ordinal);
}

static jstring profileJson(JNIEnv *env, jint mode, long frames) {
    char json[96];
    snprintf(json, sizeof json, "{\"mode\":%d,\"frames\":%ld}", (int) mode, frames);
    return (*env)->NewStringUTF(env, json);
}

/* Writes one line to Java's System.err, so that it lands where the host's own output goes. */
static void printErr(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jclass printStream = (*env)->GetObjectClass(env, err);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

/* ===== ShenAIAndroidSDK ===== */

JNIEXPORT jobject JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_initializeNative(
        JNIEnv *env, jobject self, jstring apiKey, jstring apiSecret, jobject settings) {
    /* The licence service stand-in refuses every key. */
    initialized = JNI_FALSE;
    return enumConstant(env, SDK_CLASS "$InitializationResult", "INVALID_API_KEY");
}

JNIEXPORT jobject JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_getDefaultInitializationSettings(
        JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, SDK_CLASS "$InitializationSettings");
    if (cls == NULL) {
        return NULL;
    }
    jmethodID constructor = (*env)->GetMethodID(env, cls, "<init>", "(L" SDK_CLASS ";)V");
    return (*env)->NewObject(env, cls, constructor, self);
}

JNIEXPORT jboolean JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_isInitialized(JNIEnv *env, jobject self) {
    return initialized;
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_deinitialize(JNIEnv *env, jobject self) {
    initialized = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_setCameraMode(
        JNIEnv *env, jobject self, jobject mode) {
    if (cameraMode != NULL) {
        (*env)->DeleteGlobalRef(env, cameraMode);
    }
    cameraMode = mode == NULL ? NULL : (*env)->NewGlobalRef(env, mode);
}

JNIEXPORT jobject JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_getCameraMode(JNIEnv *env, jobject self) {
    return cameraMode != NULL ? cameraMode : enumConstant(env, SDK_CLASS "$CameraMode", "OFF");
}

JNIEXPORT jobject JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_getLastCameraError(JNIEnv *env, jobject self) {
    return lastCameraError < 0 ? NULL : enumByOrdinal(env, SDK_CLASS "$CameraError", lastCameraError);
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_readBpMonitorPhotoNative(
        JNIEnv *env, jobject self, jbyteArray imageData, jstring imageFormat, jobject callback) {
    /* There is no reading service here: empty data is an invalid image, anything else can't be read. */
    const char *issue = imageData == NULL || (*env)->GetArrayLength(env, imageData) == 0
            ? "INVALID_IMAGE" : "SERVICE_UNAVAILABLE";
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID onComplete = (*env)->GetMethodID(env, cls, "onComplete", "(IIIZLjava/lang/String;)V");
    (*env)->CallVoidMethod(env, callback, onComplete, 0, 0, 0, JNI_FALSE, (*env)->NewStringUTF(env, issue));
}

JNIEXPORT jobjectArray JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_getRealtimeHeartbeats(
        JNIEnv *env, jobject self, jobject secondsOrNull) {
    /* Nothing was measured, so there are no heartbeats. */
    jclass cls = (*env)->FindClass(env, SDK_CLASS "$Heartbeat");
    return (*env)->NewObjectArray(env, 0, cls, NULL);
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_sendResultFhirObservation(
        JNIEnv *env, jobject self, jstring apiAddress, jobject callback) {
    if (callback == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID onComplete = (*env)->GetMethodID(env, cls, "onComplete", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, callback, onComplete, (*env)->NewStringUTF(env, "No measurement result to send"));
}

/* ===== ShenaiSdkAndroid: camera reports ===== */

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenaiSdkAndroid_nativeOnCameraError(JNIEnv *env, jclass cls, jint code) {
    lastCameraError = code;
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenaiSdkAndroid_nativeOnCameraErrorCleared(JNIEnv *env, jclass cls) {
    lastCameraError = -1;
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenaiSdkAndroid_nativeOnCameraFacingSelected(
        JNIEnv *env, jclass cls, jboolean isFrontFacing) {
    cameraFacingFront = isFrontFacing;
}

/* ===== ShenAIView and its renderer ===== */

JNIEXPORT jlong JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_00024ShenAIViewRenderer_createInstance(JNIEnv *env, jobject self) {
    return ++nextRendererInstance;
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_00024ShenAIViewRenderer_init(JNIEnv *env, jobject self, jlong id) {}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_00024ShenAIViewRenderer_update(
        JNIEnv *env, jobject self, jlong id, jint width, jint height, jfloat density) {}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_00024ShenAIViewRenderer_render(JNIEnv *env, jobject self, jlong id) {
    if (uiProfiling && id == uiProfileInstance) {
        uiProfileFrames++;
    }
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_00024ShenAIViewRenderer_releaseAndDrain(JNIEnv *env, jobject self, jlong id) {}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_onTouchBegin(
        JNIEnv *env, jobject self, jlong id, jfloat x, jfloat y, jdouble t) {}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_onTouchMove(
        JNIEnv *env, jobject self, jlong id, jfloat x, jfloat y, jdouble t) {}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_onTouchEnd(
        JNIEnv *env, jobject self, jlong id, jfloat x, jfloat y, jdouble t) {}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_resetInputState(JNIEnv *env, jobject self, jlong id) {}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_refreshUiState(JNIEnv *env, jobject self, jlong id) {}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_startUiPerformanceProfiling(
        JNIEnv *env, jobject self, jlong id, jint mode) {
    uiProfileInstance = id;
    uiProfileMode = mode;
    uiProfileFrames = 0;
    uiProfiling = JNI_TRUE;
    uiProfileReady = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_stopUiPerformanceProfiling(JNIEnv *env, jobject self, jlong id) {
    if (uiProfiling && id == uiProfileInstance) {
        uiProfiling = JNI_FALSE;
        uiProfileReady = JNI_TRUE;
    }
}

JNIEXPORT jstring JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_takeUiPerformanceProfile(JNIEnv *env, jobject self, jlong id) {
    if (!uiProfileReady || id != uiProfileInstance) {
        return NULL;
    }
    uiProfileReady = JNI_FALSE;
    return profileJson(env, uiProfileMode, uiProfileFrames);
}

JNIEXPORT jboolean JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_startCameraIngressPerformanceProfile(
        JNIEnv *env, jobject self, jint mode) {
    ingressProfileMode = mode;
    ingressProfileFrames = 0;
    ingressProfiling = JNI_TRUE;
    ingressProfileReady = JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_stopCameraIngressPerformanceProfile(JNIEnv *env, jobject self) {
    if (ingressProfiling) {
        ingressProfiling = JNI_FALSE;
        ingressProfileReady = JNI_TRUE;
    }
}

JNIEXPORT jstring JNICALL Java_ai_peldaria_shenai_1sdk_ShenAIView_takeCameraIngressPerformanceProfile(JNIEnv *env, jobject self) {
    if (!ingressProfileReady) {
        return NULL;
    }
    ingressProfileReady = JNI_FALSE;
    /* No camera frames reach this stand-in, so the count stays as it was at start. */
    return profileJson(env, ingressProfileMode, ingressProfileFrames);
}

/* ===== Receivers of the BM1000C and accelerometer bridges ===== */

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_Bm1000CBridge_nativeOnRx(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    char line[96];
    snprintf(line, sizeof line, "nativeOnRx handle=%lld bytes=%d", (long long) handle, (int) (*env)->GetArrayLength(env, data));
    printErr(env, line);
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_Bm1000CBridge_nativeOnStatus(JNIEnv *env, jclass cls, jlong handle, jstring status) {
    char line[256];
    const char *text = (*env)->GetStringUTFChars(env, status, NULL);
    snprintf(line, sizeof line, "nativeOnStatus handle=%lld status=%s", (long long) handle, text);
    (*env)->ReleaseStringUTFChars(env, status, text);
    printErr(env, line);
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_Bm1000CBridge_nativeOnReady(JNIEnv *env, jclass cls, jlong handle) {
    char line[64];
    snprintf(line, sizeof line, "nativeOnReady handle=%lld", (long long) handle);
    printErr(env, line);
}

JNIEXPORT void JNICALL Java_ai_peldaria_shenai_1sdk_AndroidAccelerometerBridge_nativeOnAccelerometerData(
        JNIEnv *env, jclass cls, jlong handle, jfloat x, jfloat y, jfloat z, jlong timestampNs) {
    char line[160];
    snprintf(line, sizeof line, "nativeOnAccelerometerData handle=%lld x=%g y=%g z=%g t=%lld",
             (long long) handle, x, y, z, (long long) timestampNs);
    printErr(env, line);
}
