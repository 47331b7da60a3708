/* Stand-in for the native imaging library libfabc (not served by any registry).
 * It only reports its own version number; the app shows it as "Imaging: v<n>". */
#include <jni.h>

#define FABC_STANDIN_VERSION 1

JNIEXPORT jint JNICALL Java_in_co_lanrano_fileaway_core_FaAppShadow_getFABCVersion(JNIEnv *env, jobject self)
{
    return FABC_STANDIN_VERSION;
}
