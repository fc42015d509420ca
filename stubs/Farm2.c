/*
 * Stand-in for the native game library (libFarm2.so), which is the game itself and is not part
 * of this project. It implements the native methods of ru.norrivik.engine.Engine, reports each
 * call with its arguments to the Android log (tag "Farm2") through android.util.Log.i, and
 * answers Render with 0, or with 1 once after the Back key (KeyDownEvent 4), which ends the game.
 */
#include <jni.h>
#include <stdio.h>

#define KEYCODE_BACK 4

static int backPressed = 0;

static void report(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Farm2");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void reportPoint(JNIEnv *env, const char *name, jfloat x, jfloat y)
{
    char message[96];
    snprintf(message, sizeof message, "%s %.1f %.1f", name, x, y);
    report(env, message);
}

JNIEXPORT void JNICALL Java_ru_norrivik_engine_Engine_Init(JNIEnv *env, jclass cls, jstring language)
{
    const char *lang = (*env)->GetStringUTFChars(env, language, NULL);
    char message[96];
    snprintf(message, sizeof message, "Init %s", lang);
    (*env)->ReleaseStringUTFChars(env, language, lang);
    report(env, message);
}

JNIEXPORT void JNICALL Java_ru_norrivik_engine_Engine_InitGraphics(JNIEnv *env, jclass cls)
{
    report(env, "InitGraphics");
}

JNIEXPORT void JNICALL Java_ru_norrivik_engine_Engine_Resize(JNIEnv *env, jclass cls, jint x, jint y)
{
    char message[64];
    snprintf(message, sizeof message, "Resize %d %d", x, y);
    report(env, message);
}

JNIEXPORT jint JNICALL Java_ru_norrivik_engine_Engine_Render(JNIEnv *env, jclass cls)
{
    jint result = backPressed;
    backPressed = 0;
    report(env, result ? "Render 1" : "Render 0");
    return result;
}

JNIEXPORT void JNICALL Java_ru_norrivik_engine_Engine_KeyDownEvent(JNIEnv *env, jclass cls, jint keyCode)
{
    char message[64];
    snprintf(message, sizeof message, "KeyDownEvent %d", keyCode);
    if (keyCode == KEYCODE_BACK)
        backPressed = 1;
    report(env, message);
}

JNIEXPORT void JNICALL Java_ru_norrivik_engine_Engine_MouseDown(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    reportPoint(env, "MouseDown", x, y);
}

JNIEXPORT void JNICALL Java_ru_norrivik_engine_Engine_MouseMove(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    reportPoint(env, "MouseMove", x, y);
}

JNIEXPORT void JNICALL Java_ru_norrivik_engine_Engine_MouseUp(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    reportPoint(env, "MouseUp", x, y);
}

JNIEXPORT void JNICALL Java_ru_norrivik_engine_Engine_Exit(JNIEnv *env, jclass cls)
{
    report(env, "Exit");
}
