/*
 * Stand-in for the Qt side's native methods (the Qt host is not rebuilt here): every native method of
 * src/main/java forwards to the static Java method org.qtproject.qt5.android.QtNative.qmlEvent(plugin,
 * key, value), which prints "runQml <Plugin> <key> <value>" and keeps the event for tests.
 */
#include <jni.h>
#include <stdio.h>

static void forward(JNIEnv *env, const char *plugin, jstring key, jstring value)
{
    jclass cls = (*env)->FindClass(env, "org/qtproject/qt5/android/QtNative");
    if (cls == NULL)
        return;
    jmethodID method = (*env)->GetStaticMethodID(env, cls, "qmlEvent",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (method == NULL)
        return;
    (*env)->CallStaticVoidMethod(env, cls, method, (*env)->NewStringUTF(env, plugin), key, value);
}

/* runQml(String, String, long) of a plug-in, static or not: the handle is not needed here. */
#define RUN_QML(pkg, name) \
    JNIEXPORT void JNICALL Java_##pkg##_##name##_runQml(JNIEnv *env, jobject self, jstring key, \
            jstring value, jlong handle) { forward(env, #name, key, value); }

RUN_QML(fm_fmsysapi, AudioRecorder)
RUN_QML(fm_fmsysapi, FmFileTools)
RUN_QML(fm_fmsysapi, FmPhoneTools)
RUN_QML(fm_fmsysapi, Permissions)
RUN_QML(fm_fmsysapi, Schedule)
RUN_QML(fm_fmsysapi, SplashScreen)
RUN_QML(fm_fmsysapi, TouchEvent)
RUN_QML(fm_fmsysapi, Visualizer)
RUN_QML(fm_fmnetwork, NetWork)
RUN_QML(fm_fmnetwork, NetStatus)
RUN_QML(fm_fmphoto, Photo)
RUN_QML(fm_fmqq, QQ)
RUN_QML(fm_fmqrdecoder, QRDecoder)
RUN_QML(fm_fmweixin, Weixin)
RUN_QML(fm_fmfilereader, FileReader)
RUN_QML(fm_fmim, IM)

JNIEXPORT void JNICALL Java_fm_fmsysapi_module_runQml(JNIEnv *env, jclass cls, jstring action, jstring msg)
{
    forward(env, "module", action, msg);
}

JNIEXPORT void JNICALL Java_fm_fmsysapi_FmKeyCallback_onKeyDownCallBack(JNIEnv *env, jclass cls, jint code,
        jstring name)
{
    char text[16];
    snprintf(text, sizeof text, "%d", (int) code);
    forward(env, "FmKeyCallback", name, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_fm_fmsysapi_OnMessageReceive_onUMessage(JNIEnv *env, jclass cls, jstring msg)
{
    forward(env, "OnMessageReceive", (*env)->NewStringUTF(env, "onUMessage"), msg);
}

JNIEXPORT void JNICALL Java_fm_fmsysapi_OnMessageReceive_onClickNotice(JNIEnv *env, jclass cls, jstring msg)
{
    forward(env, "OnMessageReceive", (*env)->NewStringUTF(env, "onClickNotice"), msg);
}
