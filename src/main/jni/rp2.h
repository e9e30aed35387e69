/* Shared helpers of the RavioliPaint2 native core: Bitmap access through its Java methods
 * (no NDK headers), colour packing and clamping. Pixels are Android colour ints 0xAARRGGBB,
 * straight alpha. */
#ifndef RP2_H
#define RP2_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

#define A_(c) (((unsigned int)(c)) >> 24)
#define R_(c) ((((unsigned int)(c)) >> 16) & 0xff)
#define G_(c) ((((unsigned int)(c)) >> 8) & 0xff)
#define B_(c) (((unsigned int)(c)) & 0xff)
#define ARGB(a, r, g, b) ((jint)((((unsigned int)(a)) << 24) | (((unsigned int)(r)) << 16) | (((unsigned int)(g)) << 8) | ((unsigned int)(b))))

static inline int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
static inline double clampd(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }
static inline int to255(double v) { return clampi((int)lround(v), 0, 255); }

/* One xorshift32 step of the generator state *s; returns the new state. */
static inline unsigned int xorshift(unsigned int *s) { *s ^= *s << 13; *s ^= *s >> 17; *s ^= *s << 5; return *s; }

/* Width and height of a Bitmap; 0 when null or on an exception. */
static inline int bmp_dim(JNIEnv *env, jobject bmp, const char *name) {
    if (bmp == NULL) return 0;
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, c, name, "()I");
    (*env)->DeleteLocalRef(env, c);
    if (m == NULL) { (*env)->ExceptionClear(env); return 0; }
    int v = (*env)->CallIntMethod(env, bmp, m);
    if ((*env)->ExceptionCheck(env)) return 0;
    return v;
}
#define bmp_width(env, b) bmp_dim(env, b, "getWidth")
#define bmp_height(env, b) bmp_dim(env, b, "getHeight")

/* Bitmap.getPixels / setPixels of the rectangle x,y,w,h into/from a C buffer of w*h ints.
 * Returns 0 on success. The rectangle must lie inside the bitmap. */
static inline int bmp_io(JNIEnv *env, jobject bmp, jint *buf, int x, int y, int w, int h, int write) {
    if (w <= 0 || h <= 0) return 0;
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, c, write ? "setPixels" : "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, c);
    if (m == NULL) return -1;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr == NULL) return -2;
    if (write) (*env)->SetIntArrayRegion(env, arr, 0, w * h, buf);
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, x, y, w, h);
    if (!(*env)->ExceptionCheck(env) && !write) (*env)->GetIntArrayRegion(env, arr, 0, w * h, buf);
    (*env)->DeleteLocalRef(env, arr);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
#define bmp_get(env, b, buf, x, y, w, h) bmp_io(env, b, buf, x, y, w, h, 0)
#define bmp_set(env, b, buf, x, y, w, h) bmp_io(env, b, buf, x, y, w, h, 1)

#endif
