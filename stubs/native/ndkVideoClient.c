/*
 * Stand-in for the native video library "ndkVideoClient" that MyApplication loads. It is no
 * video client: it answers MyApplication's own JNI methods plainly so that the app can start
 * and run on a machine without the video SDK. Frames sent are accepted, frames asked for are
 * silence.
 */
#include <jni.h>
#include <string.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_taldavo_android_member_application_MyApplication_##name

static int initialized = 0;

JNI(jboolean, JniInitialize)(JNIEnv *env, jobject self) { initialized = 1; return JNI_TRUE; }
JNI(void, JniUninitialize)(JNIEnv *env, jobject self) { initialized = 0; }
JNI(jint, SendAudioFrame)(JNIEnv *env, jobject self, jbyteArray pcm, jint rate, jint samples, jint channels, jint latency) {
    return initialized ? samples : 0;
}
JNI(jint, GetAudioFrame)(JNIEnv *env, jobject self, jbyteArray pcm, jint rate, jint samples, jint channels, jint latency) {
    if (!initialized || pcm == NULL) return 0;
    jsize len = (*env)->GetArrayLength(env, pcm);
    jbyte *data = (*env)->GetByteArrayElements(env, pcm, NULL);
    memset(data, 0, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, pcm, data, 0);
    return samples;
}
JNI(jint, SendVideoFrame)(JNIEnv *env, jobject self, jbyteArray frame, jstring format, jint w, jint h, jint n, jboolean req) {
    return initialized ? n : 0;
}
JNI(void, TouchEvent)(JNIEnv *env, jobject self, jint type, jint pointers, jint size, jint id) {}
JNI(void, SetPixelDensity)(JNIEnv *env, jobject self, jdouble dpi) {}
JNI(void, SetOrientation)(JNIEnv *env, jobject self, jint orientation) {}
JNI(void, DisableAllVideoStreams)(JNIEnv *env, jobject self) {}
JNI(void, EnableAllVideoStreams)(JNIEnv *env, jobject self) {}
JNI(jint, EnableWindowShares)(JNIEnv *env, jobject self) { return 0; }
JNI(void, HideToolBar)(JNIEnv *env, jobject self, jboolean hide) {}
JNI(void, StartConferenceMedia)(JNIEnv *env, jobject self) {}
JNI(void, SetEchoCancellation)(JNIEnv *env, jobject self, jboolean enable) {}
JNI(void, SetLimitedBandwidth)(JNIEnv *env, jobject self, jboolean enable) {}
JNI(void, MuteCamera)(JNIEnv *env, jobject self, jboolean enable) {}
JNI(void, SetSpeakerVolume)(JNIEnv *env, jobject self, jint volume) {}
