/* Filters of util.Native: in place on int[] of straight ARGB, w = stride, h rows.
 * Each returns 0 on success, -1 on bad arguments, -2 when memory runs out. */
#include "rp2.h"

/* The pixels of pix when w, h and its length agree, else NULL. */
static jint *pix_lock(JNIEnv *env, jint w, jint h, jintArray pix) {
    if (pix == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, pix) < (long long)w * h) return NULL;
    return (*env)->GetIntArrayElements(env, pix, NULL);
}
#define LOCK(p) jint *p = pix_lock(env, w, h, pix); if (p == NULL) return -1
#define UNLOCK(p, ret) do { (*env)->ReleaseIntArrayElements(env, pix, p, 0); return ret; } while (0)

static unsigned int rnd_state = 2463534242u;
static unsigned int rnd(void) { return xorshift(&rnd_state); }

/* Applies the 256-entry table t to R, G and B of every pixel. */
static void lut_apply(jint *p, long n, const int *t) {
    for (long i = 0; i < n; i++) p[i] = ARGB(A_(p[i]), t[R_(p[i])], t[G_(p[i])], t[B_(p[i])]);
}

static double luma(jint c) { return 0.299 * R_(c) + 0.587 * G_(c) + 0.114 * B_(c); }

JNIEXPORT jint JNICALL Java_util_Native_Level(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix,
        jint inMin, jint inMax, jint outMin, jint outMax, jint gamma) {
    int t[256];
    for (int c = 0; c < 256; c++) {
        double v = inMax == inMin ? (c >= inMin ? 1 : 0) : clampd((double)(c - inMin) / (inMax - inMin), 0, 1);
        if (gamma > 0) v = pow(v, 100.0 / gamma);
        t[c] = to255(outMin + v * (outMax - outMin));
    }
    LOCK(p);
    lut_apply(p, (long)w * h, t);
    UNLOCK(p, 0);
}

JNIEXPORT jint JNICALL Java_util_Native_Gamma(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jdouble g) {
    int t[256];
    if (!(g > 0)) return -1;
    for (int c = 0; c < 256; c++) t[c] = to255(255 * pow(c / 255.0, 1 / g));
    LOCK(p);
    lut_apply(p, (long)w * h, t);
    UNLOCK(p, 0);
}

JNIEXPORT jint JNICALL Java_util_Native_ColorMatrix(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jfloatArray matrix) {
    float m[20];
    if (matrix == NULL || (*env)->GetArrayLength(env, matrix) < 20) return -1;
    (*env)->GetFloatArrayRegion(env, matrix, 0, 20, m);
    LOCK(p);
    for (long i = 0, n = (long)w * h; i < n; i++) {
        double s[4] = { R_(p[i]), G_(p[i]), B_(p[i]), A_(p[i]) };
        int o[4];
        for (int k = 0; k < 4; k++) {
            const float *r = m + 5 * k;
            o[k] = to255(r[0] * s[0] + r[1] * s[1] + r[2] * s[2] + r[3] * s[3] + r[4]);
        }
        p[i] = ARGB(o[3], o[0], o[1], o[2]);
    }
    UNLOCK(p, 0);
}

/* color false: black or white by luminance; true: each channel on its own. */
JNIEXPORT jint JNICALL Java_util_Native_Binalize(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jint threshold, jboolean color) {
    LOCK(p);
    for (long i = 0, n = (long)w * h; i < n; i++) {
        jint c = p[i];
        if (color) p[i] = ARGB(A_(c), (int)R_(c) > threshold ? 255 : 0, (int)G_(c) > threshold ? 255 : 0, (int)B_(c) > threshold ? 255 : 0);
        else { int v = luma(c) > threshold ? 255 : 0; p[i] = ARGB(A_(c), v, v, v); }
    }
    UNLOCK(p, 0);
}

/* mode 0 (max+min)/2, 1 NTSC, 2 average, 3 median of R, G, B. */
JNIEXPORT jint JNICALL Java_util_Native_Grayscale(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jint mode) {
    if (mode < 0 || mode > 3) return -1;
    LOCK(p);
    for (long i = 0, n = (long)w * h; i < n; i++) {
        int r = R_(p[i]), g = G_(p[i]), b = B_(p[i]);
        int mx = r > g ? (r > b ? r : b) : (g > b ? g : b), mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
        int v = mode == 0 ? to255((mx + mn) / 2.0) : mode == 1 ? to255(luma(p[i]))
            : mode == 2 ? to255((r + g + b) / 3.0) : r + g + b - mx - mn;
        p[i] = ARGB(A_(p[i]), v, v, v);
    }
    UNLOCK(p, 0);
}

JNIEXPORT jint JNICALL Java_util_Native_Posterize(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jint level) {
    int t[256];
    if (level < 2) return -1;
    for (int c = 0; c < 256; c++) t[c] = to255(lround(c * (level - 1) / 255.0) * 255.0 / (level - 1));
    LOCK(p);
    lut_apply(p, (long)w * h, t);
    UNLOCK(p, 0);
}

/* Ordered dither, level 0 Bayer, 1 eddy (spiral), 2 dot (clustered), tiled from the buffer origin. */
JNIEXPORT jint JNICALL Java_util_Native_Dither(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jint level, jboolean color) {
    static const int mats[3][16] = {
        { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 },
        { 6, 7, 8, 9, 5, 0, 1, 10, 4, 3, 2, 11, 15, 14, 13, 12 },
        { 12, 5, 6, 13, 4, 0, 1, 7, 11, 3, 2, 8, 15, 10, 9, 14 } };
    if (level < 0 || level > 2) return -1;
    LOCK(p);
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
        jint c = p[(long)y * w + x];
        double t = (mats[level][(y & 3) * 4 + (x & 3)] + 0.5) * 255 / 16;
        int v = luma(c) > t ? 255 : 0;
        p[(long)y * w + x] = color ? ARGB(A_(c), R_(c) > t ? 255 : 0, G_(c) > t ? 255 : 0, B_(c) > t ? 255 : 0) : ARGB(A_(c), v, v, v);
    }
    UNLOCK(p, 0);
}

/* Threshold uniform in [0, level) per pixel, and per channel in colour mode. */
JNIEXPORT jint JNICALL Java_util_Native_RandomDither(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jint level, jboolean color) {
    if (level <= 0) return -1;
    LOCK(p);
    for (long i = 0, n = (long)w * h; i < n; i++) {
        jint c = p[i];
        if (color) {
            int r = R_(c) > rnd() % level ? 255 : 0, g = G_(c) > rnd() % level ? 255 : 0;
            p[i] = ARGB(A_(c), r, g, B_(c) > rnd() % level ? 255 : 0);
        } else { int v = luma(c) > rnd() % level ? 255 : 0; p[i] = ARGB(A_(c), v, v, v); }
    }
    UNLOCK(p, 0);
}

/* Floyd-Steinberg error diffusion (7, 3, 5, 1)/16, on luminance or on each channel. */
JNIEXPORT jint JNICALL Java_util_Native_DiffusionDither(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jboolean color) {
    int nc = color ? 3 : 1;
    LOCK(p);
    long n = (long)w * h;
    float *e = malloc(sizeof(float) * n * nc);
    if (e == NULL) UNLOCK(p, -2);
    for (long i = 0; i < n; i++) {
        if (color) { e[i * 3] = R_(p[i]); e[i * 3 + 1] = G_(p[i]); e[i * 3 + 2] = B_(p[i]); }
        else e[i] = luma(p[i]);
    }
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
        long i = (long)y * w + x;
        int q[3];
        for (int k = 0; k < nc; k++) {
            float v = e[i * nc + k], err;
            q[k] = v > 127.5f ? 255 : 0;
            err = v - q[k];
            if (x + 1 < w) e[(i + 1) * nc + k] += err * 7 / 16;
            if (y + 1 < h) {
                if (x > 0) e[(i + w - 1) * nc + k] += err * 3 / 16;
                e[(i + w) * nc + k] += err * 5 / 16;
                if (x + 1 < w) e[(i + w + 1) * nc + k] += err / 16;
            }
        }
        p[i] = color ? ARGB(A_(p[i]), q[0], q[1], q[2]) : ARGB(A_(p[i]), q[0], q[0], q[0]);
    }
    free(e);
    UNLOCK(p, 0);
}

/* Dots of radius r*sqrt(2*ink) in cells of 2r, screens at the given angles in degrees for
 * cyan (from R), magenta (from G) and yellow (from B). */
JNIEXPORT jint JNICALL Java_util_Native_ColorHalftone(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix,
        jint radius, jint cyan, jint magenta, jint yellow) {
    if (radius <= 0) return -1;
    LOCK(p);
    long n = (long)w * h;
    jint *src = malloc(sizeof(jint) * n);
    if (src == NULL) UNLOCK(p, -2);
    memcpy(src, p, sizeof(jint) * n);
    int angles[3] = { cyan, magenta, yellow };
    double s = 2.0 * radius;
    for (int k = 0; k < 3; k++) {
        double a = angles[k] * M_PI / 180, cs = cos(a), sn = sin(a);
        int shift = 16 - 8 * k;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double px = x + 0.5, py = y + 0.5;
            double u = px * cs + py * sn, v = -px * sn + py * cs;
            double cu = (floor(u / s) + 0.5) * s, cv = (floor(v / s) + 0.5) * s;
            int sx = clampi((int)floor(cu * cs - cv * sn), 0, w - 1), sy = clampi((int)floor(cu * sn + cv * cs), 0, h - 1);
            double ink = 1 - ((src[(long)sy * w + sx] >> shift) & 0xff) / 255.0;
            double d2 = (u - cu) * (u - cu) + (v - cv) * (v - cv);
            long i = (long)y * w + x;
            p[i] = (p[i] & ~(0xff << shift)) | ((d2 < 2 * radius * radius * ink ? 0 : 255) << shift);
        }
    }
    free(src);
    UNLOCK(p, 0);
}

/* Each pixel takes the one at a random offset within [-size, size] on both axes, clamped. */
JNIEXPORT jint JNICALL Java_util_Native_Diffuse(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jint size) {
    if (size < 0) return -1;
    LOCK(p);
    long n = (long)w * h;
    jint *src = malloc(sizeof(jint) * n);
    if (src == NULL) UNLOCK(p, -2);
    memcpy(src, p, sizeof(jint) * n);
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
        int sx = clampi(x + (int)(rnd() % (2 * size + 1)) - size, 0, w - 1);
        int sy = clampi(y + (int)(rnd() % (2 * size + 1)) - size, 0, h - 1);
        p[(long)y * w + x] = src[(long)sy * w + sx];
    }
    free(src);
    UNLOCK(p, 0);
}

/* Blocks of size x size from the origin, each filled with its premultiplied mean. */
JNIEXPORT jint JNICALL Java_util_Native_Pixelization(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jint size) {
    if (size <= 0) return -1;
    LOCK(p);
    for (int by = 0; by < h; by += size) for (int bx = 0; bx < w; bx += size) {
        int ex = bx + size < w ? bx + size : w, ey = by + size < h ? by + size : h;
        double sa = 0, sr = 0, sg = 0, sb = 0;
        for (int y = by; y < ey; y++) for (int x = bx; x < ex; x++) {
            jint c = p[(long)y * w + x];
            double a = A_(c);
            sa += a; sr += R_(c) * a; sg += G_(c) * a; sb += B_(c) * a;
        }
        jint c = sa > 0 ? ARGB(to255(sa / ((ex - bx) * (ey - by))), to255(sr / sa), to255(sg / sa), to255(sb / sa)) : 0;
        for (int y = by; y < ey; y++) for (int x = bx; x < ex; x++) p[(long)y * w + x] = c;
    }
    UNLOCK(p, 0);
}

/* Kernel (2r+1)^2 row-major over premultiplied ARGB, edges clamped; offset added to RGB. */
JNIEXPORT jint JNICALL Java_util_Native_Convolution(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix,
        jfloatArray mask, jint r, jint offset) {
    int cnt = 2 * r + 1;
    if (r < 0 || mask == NULL || (*env)->GetArrayLength(env, mask) < cnt * cnt) return -1;
    float *m = malloc(sizeof(float) * cnt * cnt);
    if (m == NULL) return -2;
    (*env)->GetFloatArrayRegion(env, mask, 0, cnt * cnt, m);
    jint *p = pix_lock(env, w, h, pix);
    if (p == NULL) { free(m); return -1; }
    long n = (long)w * h;
    float *pm = malloc(sizeof(float) * 4 * n);
    if (pm == NULL) { free(m); UNLOCK(p, -2); }
    for (long i = 0; i < n; i++) {
        float a = A_(p[i]) / 255.0f;
        pm[i * 4] = A_(p[i]); pm[i * 4 + 1] = R_(p[i]) * a; pm[i * 4 + 2] = G_(p[i]) * a; pm[i * 4 + 3] = B_(p[i]) * a;
    }
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
        double s[4] = { 0, 0, 0, 0 };
        for (int dy = -r; dy <= r; dy++) {
            long row = (long)clampi(y + dy, 0, h - 1) * w;
            for (int dx = -r; dx <= r; dx++) {
                float k = m[(dy + r) * cnt + dx + r];
                const float *q = pm + (row + clampi(x + dx, 0, w - 1)) * 4;
                s[0] += k * q[0]; s[1] += k * q[1]; s[2] += k * q[2]; s[3] += k * q[3];
            }
        }
        double a = clampd(s[0], 0, 255);
        jint c = 0;
        if (a > 0) {
            int o[3];
            for (int k = 0; k < 3; k++) o[k] = to255(clampd(s[k + 1], 0, a) * 255 / a + offset);
            c = ARGB(to255(a), o[0], o[1], o[2]);
        }
        p[(long)y * w + x] = c;
    }
    free(pm);
    free(m);
    UNLOCK(p, 0);
}

/* Flattens onto the colour bg (its alpha ignored): the result is opaque. */
JNIEXPORT jint JNICALL Java_util_Native_DeleteAlpha(JNIEnv *env, jclass cl, jint w, jint h, jintArray pix, jint bg) {
    LOCK(p);
    for (long i = 0, n = (long)w * h; i < n; i++) {
        jint c = p[i];
        int a = A_(c);
        p[i] = ARGB(255, (R_(c) * a + R_(bg) * (255 - a) + 127) / 255, (G_(c) * a + G_(bg) * (255 - a) + 127) / 255,
            (B_(c) * a + B_(bg) * (255 - a) + 127) / 255);
    }
    UNLOCK(p, 0);
}
