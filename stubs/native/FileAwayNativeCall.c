/* Stand-in for the native library libFileAwayNativeCall (not served by any registry).
 * The original background subtraction is not rebuilt: the input JPEG is written unchanged
 * to the output path. Returns 0 on success, non-zero when it cannot read or write. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_in_co_lanrano_fileaway_core_FaAppShadow_myBackSubtractFaAppShadow(JNIEnv *env, jobject self, jstring input, jstring output)
{
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out = (*env)->GetStringUTFChars(env, output, NULL);
    FILE *src = fopen(in, "rb");
    FILE *dst = src ? fopen(out, "wb") : NULL;
    int rc = (src && dst) ? 0 : 1;
    char buf[8192];
    size_t n;
    while (rc == 0 && (n = fread(buf, 1, sizeof buf, src)) > 0) {
        if (fwrite(buf, 1, n, dst) != n) rc = 2;
    }
    if (src) fclose(src);
    if (dst && fclose(dst) != 0) rc = 3;
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, output, out);
    return rc;
}
