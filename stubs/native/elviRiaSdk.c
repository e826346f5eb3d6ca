/*
 * Stand-in for the conference SDK's native library (libelviRiaSdk), which cannot be had here.
 * A thin JNI bridge: each native method that the app's jobs reach is handed, with its object
 * (or class) first, to a static method of the Java class standin.SdkNative, which does the
 * work against the stand-in server. The natives that no job reaches are not implemented.
 */
#include <jni.h>

#define BRIDGE "standin/SdkNative"
#define S "Ljava/lang/String;"
#define O "Ljava/lang/Object;"
#define L "Lcom/elviria/sdk/interfaces/elviRiaSdkResultListener;"

static jmethodID find(JNIEnv *env, jclass *bridge, const char *name, const char *sig) {
    *bridge = (*env)->FindClass(env, BRIDGE);
    return *bridge ? (*env)->GetStaticMethodID(env, *bridge, name, sig) : NULL;
}

#define FORWARD_VOID(name, sig, ...) { jclass b; jmethodID m = find(env, &b, name, sig); \
    if (m) (*env)->CallStaticVoidMethod(env, b, m, __VA_ARGS__); }
#define FORWARD(Type, name, sig, ...) { jclass b; jmethodID m = find(env, &b, name, sig); \
    return m ? (*env)->CallStatic##Type##Method(env, b, m, __VA_ARGS__) : 0; }

#define CLIENT(f) Java_com_elviria_sdk_api_elviRiaClientImpl_##f
#define DESTROY(cls) JNIEXPORT void JNICALL Java_com_elviria_sdk_api_##cls##_destroyNativeObj(JNIEnv *env, jobject self, jlong obj) \
    FORWARD_VOID("destroy", "(" O "J)V", self, obj)

/* the client */
JNIEXPORT void JNICALL CLIENT(native_1create)(JNIEnv *env, jobject self)
    FORWARD_VOID("client_create", "(" O ")V", self)
JNIEXPORT jint JNICALL CLIENT(native_1create_1service)(JNIEnv *env, jobject self, jstring path)
    FORWARD(Int, "client_createService", "(" O S ")I", self, path)
JNIEXPORT jint JNICALL CLIENT(native_1release)(JNIEnv *env, jobject self)
    FORWARD(Int, "client_release", "(" O ")I", self)
JNIEXPORT void JNICALL CLIENT(native_1setWorkingDir)(JNIEnv *env, jclass cls, jstring dir)
    FORWARD_VOID("client_setWorkingDir", "(" O S ")V", cls, dir)
JNIEXPORT void JNICALL CLIENT(native_1initLogger)(JNIEnv *env, jclass cls, jobject logger)
    FORWARD_VOID("client_initLogger", "(" O O ")V", cls, logger)
JNIEXPORT void JNICALL CLIENT(native_1setLogLevel)(JNIEnv *env, jclass cls, jint level)
    FORWARD_VOID("client_setLogLevel", "(" O "I)V", cls, level)
JNIEXPORT jint JNICALL CLIENT(native_1authorize)(JNIEnv *env, jobject self, jstring token, jstring version, jobject listener)
    FORWARD(Int, "client_authorize", "(" O S S O ")I", self, token, version, listener)
JNIEXPORT jstring JNICALL CLIENT(getSdkVersion)(JNIEnv *env, jclass cls)
    FORWARD(Object, "client_getSdkVersion", "(" O ")" S, cls)

/* the account */
JNIEXPORT void JNICALL Java_com_elviria_sdk_api_AccountImpl_login__Ljava_lang_String_2Lcom_elviria_sdk_interfaces_elviRiaSdkResultListener_2(
        JNIEnv *env, jobject self, jstring user, jobject listener)
    FORWARD_VOID("account_login", "(" O S O ")V", self, user, listener)
JNIEXPORT void JNICALL Java_com_elviria_sdk_api_AccountImpl_logout(JNIEnv *env, jobject self)
    FORWARD_VOID("account_logout", "(" O ")V", self)
JNIEXPORT jstring JNICALL Java_com_elviria_sdk_api_AccountImpl_getID(JNIEnv *env, jobject self)
    FORWARD(Object, "account_getID", "(" O ")" S, self)

/* the conference */
JNIEXPORT void JNICALL Java_com_elviria_sdk_api_AVChatImpl_join(JNIEnv *env, jobject self, jstring room, jstring conf)
    FORWARD_VOID("avchat_join", "(" O S S ")V", self, room, conf)
JNIEXPORT void JNICALL Java_com_elviria_sdk_api_AVChatImpl_leave(JNIEnv *env, jobject self)
    FORWARD_VOID("avchat_leave", "(" O ")V", self)

/* audio */
#define AUDIO(f) Java_com_elviria_sdk_api_AudioControllerImpl_##f
JNIEXPORT void JNICALL AUDIO(initAudio)(JNIEnv *env, jobject self, jobject listener)
    FORWARD_VOID("audio_init", "(" O O ")V", self, listener)
JNIEXPORT void JNICALL AUDIO(uninitAudio)(JNIEnv *env, jobject self, jobject listener)
    FORWARD_VOID("audio_uninit", "(" O O ")V", self, listener)
JNIEXPORT jboolean JNICALL AUDIO(isPlaybackMuted)(JNIEnv *env, jobject self)
    FORWARD(Boolean, "audio_isPlaybackMuted", "(" O ")Z", self)
JNIEXPORT jboolean JNICALL AUDIO(isRecordMuted)(JNIEnv *env, jobject self)
    FORWARD(Boolean, "audio_isRecordMuted", "(" O ")Z", self)
JNIEXPORT void JNICALL AUDIO(setRecordMuted)(JNIEnv *env, jobject self, jboolean muted)
    FORWARD_VOID("audio_setRecordMuted", "(" O "Z)V", self, muted)
JNIEXPORT void JNICALL AUDIO(setPlaybackMuted)(JNIEnv *env, jobject self, jboolean muted)
    FORWARD_VOID("audio_setPlaybackMuted", "(" O "Z)V", self, muted)

/* video */
#define VIDEO(f) Java_com_elviria_sdk_api_VideoControllerImpl_##f
#define VIDEO_VOID(f) JNIEXPORT void JNICALL VIDEO(f)(JNIEnv *env, jobject self) FORWARD_VOID("video_" #f, "(" O ")V", self)
VIDEO_VOID(openCamera)
VIDEO_VOID(closeCamera)
VIDEO_VOID(startTransmit)
VIDEO_VOID(stopTransmit)
VIDEO_VOID(openPreview)
VIDEO_VOID(closePreview)
JNIEXPORT jboolean JNICALL VIDEO(isTransmited)(JNIEnv *env, jobject self)
    FORWARD(Boolean, "video_isTransmited", "(" O ")Z", self)
JNIEXPORT void JNICALL VIDEO(registerRemote)(JNIEnv *env, jobject self, jstring id)
    FORWARD_VOID("video_registerRemote", "(" O S ")V", self, id)
JNIEXPORT void JNICALL VIDEO(unregisterRemote)(JNIEnv *env, jobject self, jstring id)
    FORWARD_VOID("video_unregisterRemote", "(" O S ")V", self, id)
JNIEXPORT void JNICALL VIDEO(native_1bindRender)(JNIEnv *env, jobject self, jstring id, jobject panel)
    FORWARD_VOID("video_bindRender", "(" O S O ")V", self, id, panel)
JNIEXPORT void JNICALL VIDEO(native_1unbindRender)(JNIEnv *env, jobject self, jstring id)
    FORWARD_VOID("video_unbindRender", "(" O S ")V", self, id)
JNIEXPORT jintArray JNICALL VIDEO(native_1availableResolutions)(JNIEnv *env, jobject self)
    FORWARD(Object, "video_availableResolutions", "(" O ")[I", self)

/* the camera: elviRiaCamera hands its state and frames to the library */
#define CAMERA(f) Java_com_elviria_core_media_elviRiaCamera_##f
JNIEXPORT jboolean JNICALL CAMERA(onHandleData)(JNIEnv *env, jobject self, jbyteArray data, jint mirror,
        jint deviceAngle, jint videoAngle, jint width, jint height)
    FORWARD(Boolean, "camera_onHandleData", "(" O "[BIIIII)Z", self, data, mirror, deviceAngle, videoAngle, width, height)
JNIEXPORT void JNICALL CAMERA(onHandleError)(JNIEnv *env, jobject self, jint code, jstring message)
    FORWARD_VOID("camera_onHandleError", "(" O "I" S ")V", self, code, message)
JNIEXPORT void JNICALL CAMERA(onHandleStateChanged)(JNIEnv *env, jobject self, jint state, jint error)
    FORWARD_VOID("camera_onHandleStateChanged", "(" O "II)V", self, state, error)
JNIEXPORT jint JNICALL CAMERA(getWidth)(JNIEnv *env, jobject self) FORWARD(Int, "camera_getWidth", "(" O ")I", self)
JNIEXPORT jint JNICALL CAMERA(getHeight)(JNIEnv *env, jobject self) FORWARD(Int, "camera_getHeight", "(" O ")I", self)
JNIEXPORT jint JNICALL CAMERA(getFps)(JNIEnv *env, jobject self) FORWARD(Int, "camera_getFps", "(" O ")I", self)

/* audio channels and buffers: the recorder delivers to its channel, the player requests from its own */
#define CHANNEL(f) Java_com_elviria_core_ClientCore_AudioChannelPtr_##f
#define BUFFER(f) Java_com_elviria_core_ClientCore_AudioBufferPtr_##f
#define B "Ljava/nio/ByteBuffer;"
JNIEXPORT jlong JNICALL CHANNEL(nCreate)(JNIEnv *env, jclass cls, jstring name)
    FORWARD(Long, "channel_create", "(" O S ")J", cls, name)
JNIEXPORT void JNICALL CHANNEL(nDestroy)(JNIEnv *env, jclass cls, jlong obj)
    FORWARD_VOID("channel_destroy", "(" O "J)V", cls, obj)
JNIEXPORT jstring JNICALL CHANNEL(nGetName)(JNIEnv *env, jclass cls, jlong obj)
    FORWARD(Object, "channel_getName", "(" O "J)" S, cls, obj)
JNIEXPORT void JNICALL CHANNEL(nConnect)(JNIEnv *env, jclass cls, jlong from, jlong to)
    FORWARD_VOID("channel_connect", "(" O "JJ)V", cls, from, to)
JNIEXPORT void JNICALL CHANNEL(nDeliverData)(JNIEnv *env, jobject self, jlong obj, jlong buffer)
    FORWARD_VOID("channel_deliverData", "(" O "JJ)V", self, obj, buffer)
JNIEXPORT jlong JNICALL CHANNEL(nRequestData)(JNIEnv *env, jobject self, jlong obj, jlong request)
    FORWARD(Long, "channel_requestData", "(" O "JJ)J", self, obj, request)
JNIEXPORT jlong JNICALL BUFFER(create)(JNIEnv *env, jclass cls, jint type, jint size)
    FORWARD(Long, "buffer_create", "(" O "II)J", cls, type, size)
JNIEXPORT void JNICALL BUFFER(destroy)(JNIEnv *env, jobject self, jlong obj)
    FORWARD_VOID("buffer_destroy", "(" O "J)V", self, obj)
JNIEXPORT jlong JNICALL BUFFER(nWrite)(JNIEnv *env, jclass cls, jlong obj, jobject buffer, jint size)
    FORWARD(Long, "buffer_write", "(" O "J" B "I)J", cls, obj, buffer, size)
JNIEXPORT void JNICALL BUFFER(copyData)(JNIEnv *env, jobject self, jlong obj, jobject buffer)
    FORWARD_VOID("buffer_copyData", "(" O "J" B ")V", self, obj, buffer)
JNIEXPORT jint JNICALL BUFFER(size)(JNIEnv *env, jobject self, jlong obj)
    FORWARD(Int, "buffer_size", "(" O "J)I", self, obj)

/* releasing the modules */
DESTROY(AccountImpl)
DESTROY(AVChatImpl)
DESTROY(MessagingImpl)
DESTROY(PushImpl)
DESTROY(AudioControllerImpl)
DESTROY(VideoControllerImpl)
