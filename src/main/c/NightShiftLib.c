/*
 * NightShiftLib, the app's native library, loaded by utils/NightShiftLib.java.
 * getEnableCode gives the code that the app's intents carry in EXTRA_VALID_NIGHT_SHIFT and that
 * its receivers check.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_garvora_nightshift_utils_NightShiftLib_getEnableCode(JNIEnv *env, jobject thiz) {
    return 0x4E53;
}
