/* Layer compositing, screen drawing, selection commit and raw pixel access. */
#include "rp2.h"

JNIEXPORT jboolean JNICALL Java_util_Native_nativeClassInit(JNIEnv *env, jclass cl) {
    return JNI_TRUE;
}

static void forward(JNIEnv *env, jobject bmp, const char *name, jintArray px, jint off, jint stride,
                    jint x, jint y, jint w, jint h) {
    if (bmp == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe != NULL) (*env)->ThrowNew(env, npe, "bitmap");
        return;
    }
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, c, name, "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, c);
    if (m != NULL) (*env)->CallVoidMethod(env, bmp, m, px, off, stride, x, y, w, h);
}

JNIEXPORT void JNICALL Java_util_Native_getPixels(JNIEnv *env, jclass cl, jobject bmp, jintArray px,
        jint off, jint stride, jint x, jint y, jint w, jint h) {
    forward(env, bmp, "getPixels", px, off, stride, x, y, w, h);
}

JNIEXPORT void JNICALL Java_util_Native_setPixels(JNIEnv *env, jclass cl, jobject bmp, jintArray px,
        jint off, jint stride, jint x, jint y, jint w, jint h) {
    forward(env, bmp, "setPixels", px, off, stride, x, y, w, h);
}

JNIEXPORT jboolean JNICALL Java_util_Native_enableMask(JNIEnv *env, jclass cl, jobject mask) {
    int w = bmp_width(env, mask), h = bmp_height(env, mask), found = 0;
    if (w <= 0 || h <= 0) return JNI_FALSE;
    int rows = clampi((1 << 16) / w, 1, h);
    jint *buf = malloc(sizeof(jint) * w * rows);
    if (buf == NULL) return JNI_FALSE;
    for (int y = 0; y < h && !found; y += rows) {
        int n = y + rows > h ? h - y : rows;
        if (bmp_get(env, mask, buf, 0, y, w, n) != 0) break;
        for (int i = 0; i < w * n; i++)
            if (A_(buf[i]) != 0) { found = 1; break; }
    }
    free(buf);
    return found ? JNI_TRUE : JNI_FALSE;
}

/* Straight ARGB <-> premultiplied floats 0..1 (r, g, b, a). */
static inline void premul(jint c, float *p) {
    float a = A_(c) / 255.0f;
    p[0] = R_(c) / 255.0f * a; p[1] = G_(c) / 255.0f * a; p[2] = B_(c) / 255.0f * a; p[3] = a;
}

static inline int byte_of(float v) {
    int i = (int)(v * 255.0f + 0.5f);
    return i < 0 ? 0 : (i > 255 ? 255 : i);
}

static inline jint unpremul(const float *p) {
    int a = byte_of(p[3]);
    if (a == 0) return 0;
    return ARGB(a, byte_of(p[0] / p[3]), byte_of(p[1] / p[3]), byte_of(p[2] / p[3]));
}

JNIEXPORT jint JNICALL Java_util_Native_copyBitmap(JNIEnv *env, jclass cl, jobject src, jintArray old,
        jobject mask, jint l, jint t, jint r, jint b, jint p3, jint p4) {
    int W = bmp_width(env, src), H = bmp_height(env, src);
    int mw = bmp_width(env, mask), mh = bmp_height(env, mask);
    if (W <= 0 || H <= 0 || mw <= 0 || mh <= 0 || old == NULL
        || (*env)->GetArrayLength(env, old) < W * H) return -1;
    if (l > r) { int s = l; l = r; r = s; }
    if (t > b) { int s = t; t = b; b = s; }
    l = clampi(l, 0, W < mw ? W : mw); r = clampi(r, 0, W < mw ? W : mw);
    t = clampi(t, 0, H < mh ? H : mh); b = clampi(b, 0, H < mh ? H : mh);
    int w = r - l, h = b - t;
    if (w <= 0 || h <= 0) return 0;
    jint *nw = malloc(sizeof(jint) * w * h * 3);
    if (nw == NULL) return -2;
    jint *ms = nw + w * h, *ol = ms + w * h;
    int err = bmp_get(env, src, nw, l, t, w, h);
    if (!err) err = bmp_get(env, mask, ms, l, t, w, h);
    for (int y = 0; y < h && !err; y++)
        (*env)->GetIntArrayRegion(env, old, (t + y) * W + l, w, ol + y * w);
    if (!err && !(*env)->ExceptionCheck(env)) {
        for (int i = 0; i < w * h; i++) {
            unsigned int m = A_(ms[i]);
            if (m == 0) continue;
            if (m == 255) { nw[i] = ol[i]; continue; }
            float f = m / 255.0f, pn[4], po[4];
            premul(nw[i], pn); premul(ol[i], po);
            for (int k = 0; k < 4; k++) pn[k] += (po[k] - pn[k]) * f;
            nw[i] = unpremul(pn);
        }
        err = bmp_set(env, src, nw, l, t, w, h);
    }
    free(nw);
    return err;
}

/* ---- blend modes (W3C compositing, straight colours 0..1) ---- */

static inline float lum(const float *c) { return 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2]; }

static void set_lum(float *c, float l) {
    float d = l - lum(c);
    for (int k = 0; k < 3; k++) c[k] += d;
    l = lum(c);
    float n = fminf(c[0], fminf(c[1], c[2])), x = fmaxf(c[0], fmaxf(c[1], c[2]));
    for (int k = 0; k < 3; k++) {
        if (n < 0) c[k] = l + (c[k] - l) * l / (l - n);
        if (x > 1) c[k] = l + (c[k] - l) * (1 - l) / (x - l);
    }
}

static inline float sat(const float *c) {
    return fmaxf(c[0], fmaxf(c[1], c[2])) - fminf(c[0], fminf(c[1], c[2]));
}

static void set_sat(float *c, float s) {
    float n = fminf(c[0], fminf(c[1], c[2])), x = fmaxf(c[0], fmaxf(c[1], c[2]));
    for (int k = 0; k < 3; k++) c[k] = x > n ? (c[k] - n) * s / (x - n) : 0;
}

static float blend1(int mode, float b, float s) {
    switch (mode) {
    case 1: return b * s;
    case 2: return fminf(1, b + s);
    case 3: return b <= 0.5f ? 2 * b * s : 1 - 2 * (1 - b) * (1 - s);
    case 4: return b + s - b * s;
    case 5: return fminf(b, s);
    case 6: return fmaxf(b, s);
    case 7: return fabsf(b - s);
    case 8: return b + s - 2 * b * s;
    case 9: return fmaxf(0, b - s);
    case 10: return b == 0 ? 0 : (s >= 1 ? 1 : fminf(1, b / (1 - s)));
    case 11: return b >= 1 ? 1 : (s == 0 ? 0 : 1 - fminf(1, (1 - b) / s));
    case 12: return s <= 0.5f ? 2 * s * b : blend1(4, b, 2 * s - 1);
    case 13:
        if (s <= 0.5f) return b - (1 - 2 * s) * b * (1 - b);
        return b + (2 * s - 1) * ((b <= 0.25f ? ((16 * b - 12) * b + 4) * b : sqrtf(b)) - b);
    default: return s;
    }
}

/* Composites straight ARGB pixel c with opacity op over premultiplied backdrop d. */
static inline void blend_px(float *d, jint c, float op, int mode) {
    float as = A_(c) / 255.0f * op;
    if (as <= 0) return;
    float s[3] = { R_(c) / 255.0f, G_(c) / 255.0f, B_(c) / 255.0f }, ab = d[3];
    if (mode == 0 || ab <= 0) {
        for (int k = 0; k < 3; k++) d[k] = as * s[k] + (1 - as) * d[k];
    } else {
        float bc[3] = { d[0] / ab, d[1] / ab, d[2] / ab }, m[3];
        if (mode >= 14) {
            if (mode == 14 || mode == 16) { memcpy(m, s, sizeof m); if (mode == 14) set_sat(m, sat(bc)); }
            else { memcpy(m, bc, sizeof m); if (mode == 15) set_sat(m, sat(s)); }
            set_lum(m, mode == 17 ? lum(s) : lum(bc));
        } else {
            for (int k = 0; k < 3; k++) m[k] = blend1(mode, bc[k], s[k]);
        }
        for (int k = 0; k < 3; k++)
            d[k] = as * ((1 - ab) * s[k] + ab * m[k]) + (1 - as) * d[k];
    }
    d[3] = as + ab * (1 - as);
}

/* Composites one layer (Project.Resouce) into acc (nx*ny premultiplied pixels) at the layer
 * coordinates xs (ascending) x ys (ascending). Returns non-zero on a Java exception. */
static int composite_layer(JNIEnv *env, jobject res, const int *xs, int nx, const int *ys, int ny, float *acc) {
    jclass c = (*env)->GetObjectClass(env, res);
    jfieldID fd = (*env)->GetFieldID(env, c, "data", "Landroid/graphics/Bitmap;");
    jfieldID fm = fd ? (*env)->GetFieldID(env, c, "brendmode", "I") : NULL;
    jfieldID fa = fm ? (*env)->GetFieldID(env, c, "alpha", "I") : NULL;
    jfieldID fv = fa ? (*env)->GetFieldID(env, c, "visibility", "Z") : NULL;
    (*env)->DeleteLocalRef(env, c);
    if (fv == NULL) return -1;
    if (!(*env)->GetBooleanField(env, res, fv)) return 0;
    int mode = (*env)->GetIntField(env, res, fm), alpha = (*env)->GetIntField(env, res, fa);
    float op = clampi(alpha, 0, 100) / 100.0f;
    if (mode < 0 || mode > 17) mode = 0;
    jobject bmp = (*env)->GetObjectField(env, res, fd);
    int lw = bmp_width(env, bmp), lh = bmp_height(env, bmp), err = 0;
    int i0 = 0, i1 = nx, j0 = 0, j1 = ny;
    while (i0 < nx && xs[i0] < 0) i0++;
    while (i1 > i0 && xs[i1 - 1] >= lw) i1--;
    while (j0 < ny && ys[j0] < 0) j0++;
    while (j1 > j0 && ys[j1 - 1] >= lh) j1--;
    if (op > 0 && i0 < i1 && j0 < j1) {
        int bx = xs[i0], by = ys[j0], bw = xs[i1 - 1] - bx + 1, bh = ys[j1 - 1] - by + 1;
        jint *px = malloc(sizeof(jint) * bw * bh);
        if (px == NULL) err = -2;
        else if ((err = bmp_get(env, bmp, px, bx, by, bw, bh)) == 0) {
            for (int j = j0; j < j1; j++) {
                const jint *row = px + (ys[j] - by) * bw - bx;
                float *d = acc + (size_t)j * nx * 4;
                for (int i = i0; i < i1; i++) blend_px(d + i * 4, row[xs[i]], op, mode);
            }
        }
        free(px);
    }
    if (bmp) (*env)->DeleteLocalRef(env, bmp);
    return err;
}

/* Composites the layers of the ArrayList (or the two Resouce objects when list is NULL) at
 * xs x ys into out (nx*ny straight ARGB). */
static int composite(JNIEnv *env, jobject list, jobject lo, jobject hi,
                     const int *xs, int nx, const int *ys, int ny, jint *out) {
    float *acc = calloc((size_t)nx * ny * 4, sizeof(float));
    if (acc == NULL) return -2;
    int err = 0;
    if (list != NULL) {
        jclass c = (*env)->GetObjectClass(env, list);
        jmethodID size = (*env)->GetMethodID(env, c, "size", "()I");
        jmethodID get = size ? (*env)->GetMethodID(env, c, "get", "(I)Ljava/lang/Object;") : NULL;
        (*env)->DeleteLocalRef(env, c);
        int n = get ? (*env)->CallIntMethod(env, list, size) : 0;
        if (get == NULL || (*env)->ExceptionCheck(env)) err = -1;
        for (int i = 0; i < n && !err; i++) {
            jobject res = (*env)->CallObjectMethod(env, list, get, i);
            if ((*env)->ExceptionCheck(env)) err = -1;
            else if (res != NULL) err = composite_layer(env, res, xs, nx, ys, ny, acc);
            if (res) (*env)->DeleteLocalRef(env, res);
        }
    } else {
        if (lo) err = composite_layer(env, lo, xs, nx, ys, ny, acc);
        if (hi && !err) err = composite_layer(env, hi, xs, nx, ys, ny, acc);
    }
    if (!err)
        for (size_t i = 0; i < (size_t)nx * ny; i++) out[i] = unpremul(acc + i * 4);
    free(acc);
    return err;
}

/* Composites at scale 1 over the whole of dst. */
static int composite_to(JNIEnv *env, jobject list, jobject lo, jobject hi, jobject dst) {
    int w = bmp_width(env, dst), h = bmp_height(env, dst);
    if (w <= 0 || h <= 0) return -1;
    int *xs = malloc(sizeof(int) * (w + h));
    jint *out = malloc(sizeof(jint) * w * h);
    int err = -2;
    if (xs != NULL && out != NULL) {
        for (int i = 0; i < w; i++) xs[i] = i;
        for (int i = 0; i < h; i++) xs[w + i] = i;
        err = composite(env, list, lo, hi, xs, w, xs + w, h, out);
        if (!err) err = bmp_set(env, dst, out, 0, 0, w, h);
    }
    free(xs); free(out);
    return err;
}

JNIEXPORT jint JNICALL Java_util_Native_convert2Bitmap(JNIEnv *env, jclass cl, jobject list, jobject dst) {
    return list == NULL ? -1 : composite_to(env, list, NULL, NULL, dst);
}

JNIEXPORT jint JNICALL Java_util_Native_getMergedLayer(JNIEnv *env, jclass cl, jobject lower, jobject upper, jobject dst) {
    return composite_to(env, NULL, lower, upper, dst);
}

/* Maps screen positions s0..s1-1 to layer positions floor((s-t)/scale) inside [0,size):
 * idx[s-s0] = index into the unique list pos, or -1 outside the image. Returns the count. */
static int map_axis(int s0, int s1, int t, double scale, int size, int *idx, int *pos) {
    int n = 0;
    for (int s = s0; s < s1; s++) {
        int l = (int)floor((s - t) / scale);
        if (l < 0 || l >= size) { idx[s - s0] = -1; continue; }
        if (n == 0 || pos[n - 1] != l) pos[n++] = l;
        idx[s - s0] = n - 1;
    }
    return n;
}

static int draw_screen(JNIEnv *env, jobject list, int width, int height, jobject bmp,
                       int l, int t, int r, int b, float scale, int tx, int ty) {
    int bw = bmp_width(env, bmp), bh = bmp_height(env, bmp);
    if (list == NULL || bw <= 0 || bh <= 0 || !(scale > 0)) return -1;
    l = clampi(l, 0, bw); r = clampi(r, 0, bw); t = clampi(t, 0, bh); b = clampi(b, 0, bh);
    int w = r - l, h = b - t, err = -2;
    if (w <= 0 || h <= 0) return 0;
    int *ix = malloc(sizeof(int) * 2 * (w + h));
    jint *scr = malloc(sizeof(jint) * w * h), *out = NULL;
    if (ix != NULL && scr != NULL) {
        int *iy = ix + w, *xs = iy + h, *ys = xs + w;
        int nx = map_axis(l, r, tx, scale, width, ix, xs), ny = map_axis(t, b, ty, scale, height, iy, ys);
        err = 0;
        if (nx > 0 && ny > 0) {
            out = malloc(sizeof(jint) * nx * ny);
            err = out == NULL ? -2 : composite(env, list, NULL, NULL, xs, nx, ys, ny, out);
        }
        if (!err) {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    scr[y * w + x] = iy[y] < 0 || ix[x] < 0 ? 0 : out[iy[y] * nx + ix[x]];
            err = bmp_set(env, bmp, scr, l, t, w, h);
        }
    }
    free(ix); free(scr); free(out);
    return err;
}

JNIEXPORT jint JNICALL Java_util_Native_drawScreen2(JNIEnv *env, jclass cl, jobject list, jint width, jint height,
        jobject bmp, jint l, jint t, jint r, jint b, jfloat scale, jint tx, jint ty) {
    return draw_screen(env, list, width, height, bmp, l, t, r, b, scale, tx, ty);
}

JNIEXPORT jint JNICALL Java_util_Native_drawScreenAll(JNIEnv *env, jclass cl, jobject list, jint width, jint height,
        jobject bmp, jfloat scale, jint tx, jint ty) {
    return draw_screen(env, list, width, height, bmp, 0, 0, bmp_width(env, bmp), bmp_height(env, bmp), scale, tx, ty);
}
